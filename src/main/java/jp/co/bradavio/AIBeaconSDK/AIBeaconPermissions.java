/*
 * Maps request codes to Android runtime permissions, then checks, requests and evaluates them.
 * Code 0 covers beacon scanning: location, plus BLUETOOTH_SCAN from S and POST_NOTIFICATIONS from
 * Tiramisu when push is on. Code 1 covers only fine location. get builds the list,
 * requestPermission asks for what is missing, conclusion judges the grant arrays for the same
 * code, and checkRequiredPermissions answers from the current grant state. The lists depend on the
 * running SDK level and on AIBeaconManager's context and push flag, so they can differ between
 * calls.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AIBeaconPermissions {

    public AIBeaconPermissions() {}

    /**
     * リクエストコードに必須の権限が付与されているか確認する
     *
     * @param permissionRequestContext [I] Context
     * @param requestCode [I] リクエストコード
     *
     * @return true: 必須の権限が付与されている
     */
    public static boolean checkRequiredPermissions(Context permissionRequestContext, int requestCode) {

        AILog.d("requestCode = " + requestCode);

        // This starts as true, so an unknown code reports the permissions as granted.
        boolean result = true;

        switch(requestCode) {

            // Below Q every permission of get(0) is needed. From Q, either location permission is
            // enough. From S, BLUETOOTH_SCAN is also needed, and failing either check makes the
            // result false.
            case 0:
                // AIBeacon に必須の権限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Checking each permission separately keeps ACCESS_BACKGROUND_LOCATION and
                    // POST_NOTIFICATIONS, which get(0) may list, out of the requirement.
                    boolean coarseLocation = AIUtils.checkPermission(permissionRequestContext, Manifest.permission.ACCESS_COARSE_LOCATION);
                    boolean fineLocation = AIUtils.checkPermission(permissionRequestContext, Manifest.permission.ACCESS_FINE_LOCATION);

                    if (!coarseLocation && !fineLocation) {

                        AILog.w("[DEBUG] 'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' required permissions not granted.", -1);

                        // 適切な権限が付与されているか否かの判断のみ行い、それぞれの権限に応じた対応は各自で
                        result = false;
                    }
                } else {

                    // Below Q, get(0) holds only the two location permissions, since
                    // BLUETOOTH_SCAN and POST_NOTIFICATIONS are added only from S and Tiramisu.
                    result = AIUtils.checkPermissions(permissionRequestContext, get(requestCode));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    boolean bleScanPermission = AIUtils.checkPermission(permissionRequestContext, Manifest.permission.BLUETOOTH_SCAN);

                    if (!bleScanPermission) {

                        AILog.w("[DEBUG] 'BLUETOOTH_SCAN' required permissions not granted.", -1);

                        result = false;
                    }
                }
                break;

            case 1:
                // 精度の高い位置情報権限
                result = AIUtils.checkPermissions(permissionRequestContext, get(requestCode));
                break;

            default:
                // NOP
                break;
        }

        AILog.d("result = " + result);

        return result;
    }

    /**
     * リクエストコードに関連する権限のうち、付与されていないものをリクエストする
     *
     * @param permissionRequestContext [I] パーミッションリクエストをおこなう Activity や Context
     * @param requestCode [I] リクエストコード
     *
     * @return true: 全ての権限が付与済み, false: 権限をリクエストした、または Context が null
     */
    public static boolean requestPermission(Context permissionRequestContext, int requestCode) {

        AILog.d("requestCode = " + requestCode);

        if (null == permissionRequestContext) {

            AILog.d("activityContext is null");

            return false;
        }

        // 必要なパーミッション
        String[] permissions = get(requestCode);

        AILog.d("permissions = " + String.join(",", permissions));

        Activity activity = null;

        try {

            // Only an Activity can be asked about rationale. Any other Context makes the cast
            // throw ClassCastException, which is caught, leaving activity null so the list is not
            // filtered.
            activity = (Activity) permissionRequestContext;

        } catch (Exception e) {

            AILog.d(e.getClass().getName() + ": message = " + e.getMessage());
        }

        if (activity != null) {
            // 以前に却下された場合はリストから除外
            List<String> filteredPermissionList = new ArrayList<>();

            for (String permission : permissions) {

                // A permission whose rationale flag is true is left out of this request, so it is
                // not asked for again here.
                boolean shouldShowRequestPermissionRationale = activity.shouldShowRequestPermissionRationale(permission);

                if (!shouldShowRequestPermissionRationale) {

                    filteredPermissionList.add(permission);
                }
            }

            // Example: get(0) gives [COARSE, FINE] and the rationale flag is true only for FINE,
            // so the list becomes [COARSE].
            permissions = filteredPermissionList.toArray(new String[0]);
        }

        AILog.d("filteredPermissions = " + String.join(",", permissions));

        // 必要なパーミッションのうち、ユーザーに付与されていないパーミッションのみを抽出
        String[] notGrantedPermissions = AIUtils.getNotGrantedPermissions(permissionRequestContext, permissions);

        AILog.d("notGrantedPermissions = " + String.join(",", notGrantedPermissions));

        // When nothing is left to request, this tells whether every permission of the request code
        // is granted: false when the filter above removed a missing one.
        if (notGrantedPermissions.length > 0) {

            // 付与されていないパーミッションをリクエストする
            AIUtils.requestPermission(permissionRequestContext, notGrantedPermissions, requestCode, null, null);

            // false here means only that a request was started; the grant arrays come back later
            // with the same requestCode, the form conclusion takes.
            return false;
        }

        AILog.d("all requested permissions granted");

        // Example: get(1) is [FINE], and FINE was dropped by the rationale filter and is still
        // denied. notGrantedPermissions is then empty, yet this returns false.
        return AIUtils.checkPermissions(permissionRequestContext, get(requestCode));
    }

    /**
     * Evaluates the grant results of a finished request, reading permissions and grantResults as
     * parallel arrays. An unknown request code gives false here, while checkRequiredPermissions
     * gives true for one.
     */
    public static boolean conclusion(int requestCode, String[] permissions, int[] grantResults) {

        AILog.d("requestCode = " + requestCode);

        boolean result = false;

        switch (requestCode) {

            case 0:
                // AIBeacon 権限
                boolean hasAiBeaconPermission;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // From Q the decision is built per permission, so optional ones such as
                    // background location or notifications can be denied without failing the
                    // result.
                    List<String> requestedPermissionList = new ArrayList<>(Arrays.asList(permissions));
                    List<String> allowPermissionList = new ArrayList<>();

                    // grantResults drives the loop and indexes permissions, so permissions must be
                    // at least as long. With empty arrays nothing is requested, so the result ends
                    // up false.
                    for (int index = 0; index < grantResults.length; index++) {

                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {

                            allowPermissionList.add(permissions[index]);
                        }
                    }

                    boolean existsRequiredPermission = false;

                    // At least one of the three required permissions has to be in the request at
                    // all; otherwise the result is false whatever was granted.
                    if (requestedPermissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        requestedPermissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        requestedPermissionList.contains(Manifest.permission.BLUETOOTH_SCAN)) {

                        existsRequiredPermission = true;
                    } else {

                        if (AIBeaconManager.sharedInstance().isDebugEnabled) {

                            AILog.w("[DEBUG] No required permissions requested.", -1);
                        }
                    }

                    // ACCESS_COARSE_LOCATION と ACCESS_FINE_LOCATION が要求に含まれる場合、最低どちらか1つの権限が許可されること
                    if (existsRequiredPermission &&
                            requestedPermissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                            requestedPermissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // This rule applies only when both location permissions were requested. If
                        // the request held just one of them, its denial alone does not clear the
                        // flag. Example: requested [COARSE, FINE] with results [DENIED, GRANTED]
                        // keeps the flag true.
                        if (!allowPermissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                            !allowPermissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {

                            if (AIBeaconManager.sharedInstance().isDebugEnabled) {

                                AILog.w("[DEBUG] 'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' permission was not granted. (required)", -1);
                            }

                            existsRequiredPermission = false;
                        }
                    }

                    // ACCESS_BACKGROUND_LOCATION 要求に含まれる場合、この権限許可がなくても [OK]
                    if (requestedPermissionList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && !allowPermissionList.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                        if (AIBeaconManager.sharedInstance().isDebugEnabled) {

                            AILog.w("[DEBUG] 'ACCESS_BACKGROUND_LOCATION' permission was not granted.permission was not granted. (optional)", -1);
                        }
                    }

                    // Android 12 (Build.VERSION_CODES.S) 以降の場合、BLE スキャン権限の許可が必須
                    hasAiBeaconPermission = existsRequiredPermission;

                    // Example on S: requested [COARSE, FINE, BLUETOOTH_SCAN] with results
                    // [GRANTED, GRANTED, DENIED]. Location passes, but this branch sets false.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                        requestedPermissionList.contains(Manifest.permission.BLUETOOTH_SCAN) &&
                        !allowPermissionList.contains(Manifest.permission.BLUETOOTH_SCAN)) {

                        if (AIBeaconManager.sharedInstance().isDebugEnabled) {

                            AILog.w("[DEBUG] 'BLUETOOTH_SCAN' permission was not granted. permission was not granted. (required)", -1);
                        }

                        hasAiBeaconPermission = false;
                    }

                    // Like a denied background location above, a denied POST_NOTIFICATIONS is only
                    // logged and leaves the result unchanged.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
                        requestedPermissionList.contains(Manifest.permission.POST_NOTIFICATIONS) &&
                        !allowPermissionList.contains(Manifest.permission.POST_NOTIFICATIONS)) {

                        if (AIBeaconManager.sharedInstance().isDebugEnabled) {

                            AILog.w("[DEBUG] 'POST_NOTIFICATIONS' permission was not granted. (optional)", -1);
                        }
                    }

                    result = hasAiBeaconPermission;
                } else {

                    // Below Q, and for code 1, the whole requested list must be granted as judged
                    // by AIUtils.isAllGrantedPermissions.
                    if (AIUtils.isAllGrantedPermissions(permissions, grantResults)) {

                        result = true;
                    }
                }
                break;

            case 1:
                if (AIUtils.isAllGrantedPermissions(permissions, grantResults)) {

                    result = true;
                }
                break;

            default:
                // NOP
                break;
        }

        AILog.d("result = " + result);

        return result;
    }

    /**
     * リクエストコードに関連する権限設定一覧の取得
     *
     * @param requestCode [I] リクエストコード
     *
     * @return 権限設定一覧
     */
    public static String[] get(int requestCode) {

        AILog.d("requestCode = " + requestCode);

        String[] permissions;

        switch(requestCode) {

            case 0:
                // AIBeacon : 位置情報権限
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

                    permissions = new String[] {

                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    };
                } else {

                    permissions = new String[] {

                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };
                }

                // From S, BLUETOOTH_SCAN is appended to whichever location list was built: the
                // array is copied into a list, extended and turned back into an array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    List<String> list = new ArrayList<>(Arrays.asList(permissions)) {
                        {
                            add(Manifest.permission.BLUETOOTH_SCAN);
                        }
                    };

                    permissions = list.toArray(new String[0]);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    // POST_NOTIFICATIONS depends on AIBeaconManager having a context. If it has
                    // none, or the package lookup throws NameNotFoundException, the permission is
                    // left out.
                    Context context = AIBeaconManager.getContext();

                    if (context != null) {

                        try {

                            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(0));

                            boolean isPushNotificationEnabled = AIBeaconManager.sharedInstance().isPushNotificationEnabled;

                            // Example on Tiramisu, with a target SDK of at least Tiramisu and push
                            // enabled: the list is [COARSE, FINE, BLUETOOTH_SCAN,
                            // POST_NOTIFICATIONS]. With push off it ends at BLUETOOTH_SCAN.
                            if ((applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) && isPushNotificationEnabled) {

                                List<String> list = new ArrayList<>(Arrays.asList(permissions)) {
                                    {
                                        add(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                };

                                permissions = list.toArray(new String[0]);
                            }
                        } catch (PackageManager.NameNotFoundException e) {

                            AILog.d("NameNotFoundException: message = " + e.getMessage());
                        }
                    }
                }
                break;

            case 1:
                // 精度の高い位置情報権限
                permissions = new String[] {

                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                break;

            default:
                // Unknown codes give an empty array rather than null, so callers such as
                // String.join can use it directly.
                permissions = new String[] {};
                break;
        }

        return permissions;
    }
}
