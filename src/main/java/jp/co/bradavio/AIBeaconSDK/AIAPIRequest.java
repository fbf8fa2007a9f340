/*
 * Sends the SDK's device and beacon data to the remote servers and turns each reply into a
 * callback result. Most methods run the same steps: get the Context from AIBeaconManager, read the
 * device UUID that registerService stored in SharedPreferences under "AndroidUUID", build a
 * payload, attach an AIAPIResponse callback, and hand a RequestArgs to AIAPIManager.request. There
 * are two payload styles. One is a comma-joined string wrapped by createRequestData into a single
 * "req" form parameter. The other is a JSON request body sent with common headers plus the device
 * UUID header. Because every method except getAIBeaconServiceUUID and registerService needs the
 * stored UUID, those methods end with an "uuid is empty" error until registerService has reached
 * its save step. Each early failure calls a non-null completion directly on the caller's thread
 * and returns without sending anything.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods, so calls share nothing except the preferences file and
 * whatever AIAPIManager keeps.
 */
class AIAPIRequest {
    /**
     * Output is gated by the build-config boolean named "DEBUG_" plus this class's simple name, so
     * renaming the class changes which flag turns these logs on.
     */
    private static void DebugLog(String msg) {
        if (AIUtils.getBuildConfigBoolean("DEBUG_" + AIAPIRequest.class.getSimpleName())) {
            AILog.d(msg, 1);
        }
    }
    /**
     * Public route into the same flag-gated logging; every response callback in this class logs
     * through it rather than through AILog directly.
     */
    public static void log(String msg) {
        DebugLog(msg);
    }

    // region APIコールメソッド
    public static void getAIBeaconServiceUUID(final AICallbacks.WithString completion) {
        DebugLog("invoke");

        // createRequestData turns the map into the single string sent as the "req" parameter; a
        // null return means no payload could be built.
        final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
            put("mode", "uuid");
        }});

        // Fails at once with null, before any network work, so the callback can fire before this
        // method returns.
        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                completion.call(null);
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>(){ {
            put("req", req);
        }};
        // Plain makes the reply arrive as text in responseText instead of a parsed JSON object.
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                // A false result means the request itself did not succeed; the error is only
                // logged here and the caller still just receives null.
                boolean result = response.result;
                log("result = " + result);

                String aiBeaconServiceUUID = null;
                String message;

                if (result) {
                    String responseText = response.responseText;
                    log("responseText = " + responseText);

                    // The literal reply "0" is the server's failure answer. It is tested before
                    // format validation so that it logs its own message instead of "invalid UUID".
                    if (responseText.equals("0")) {
                        message = "could not get UUID (return is failure)";
                        AILog.d("error: " + message);
                    } else if (!AIUtils.validateUUID(responseText)) {
                        message = "invalid UUID";
                        AILog.d("error: " + message);
                    } else {
                        message = "success";
                        log(message);
                        // Only text that passes validateUUID reaches adjustUUID, so completion
                        // never receives a raw, unvalidated reply.
                        aiBeaconServiceUUID = AIUtils.adjustUUID(responseText);
                    }
                } else {
                    AILog.d("error: " + response.error);
                }

                // Still null on each of the three failure paths (transport error, "0", invalid
                // format), which is what completion sees in those cases.
                log("uuid = " + aiBeaconServiceUUID);

                if (completion != null) {
                    completion.call(aiBeaconServiceUUID);
                }
            }
        };

        // Sent to the info endpoint as form parameters; no request type or custom headers are set,
        // so AIAPIManager's defaults apply.
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointGetInfo)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }
    /**
     * Asks the server whether location collection is allowed for this device. The device UUID goes
     * in a header and there is no body. completion gets either (map, null) when the JSON reply
     * contains "availability", or (null, error).
     */
    public static void getLocationInformationCollectionControl(final AICallbacks.WithHashMapError completion) {
        DebugLog("invoke");

        // A null Context means the manager has not been given one; without it the stored UUID
        // cannot be read, so the call stops here.
        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(null, error);
            }
            return;
        }

        // getStoredAndroidUuid returns "" both when preferences are unavailable and when
        // registerService has not saved a UUID yet, so this one check covers both cases.
        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                Error error = new Error("uuid is empty");
                completion.call(null, error);
            }
            return;
        }

        // ヘッダ生成
        Map<String, String> additionalHeaders = new HashMap<String, String>(){ {
            put("X-AIB-DEVICE-UUID", uuid);
        }};
        // getCommonRequestHeader merges the device UUID header into the shared header set;
        // getPushNotificationDetail, by contrast, sends its header map unmerged.
        Map<String, String> headers = AIAPIManager.getCommonRequestHeader(additionalHeaders);

        // No body is sent; the server identifies the device only through the header.
        byte[] requestBody = null;
        // Json makes the reply arrive parsed in response.jsonObject, which the callback converts
        // to a HashMap.
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error;
                HashMap<String, Object> responseObject = null;

                if (result) {
                    responseObject = response.jsonObject.toHashMap();
                    log("responseObject = " + responseObject);

                    // Success depends only on the key "availability" being present; its value is
                    // not checked here, so callers must read and interpret it from the map
                    // themselves.
                    if ((responseObject != null) && (responseObject.containsKey("availability"))) {
                        message = "success";
                        log(message);
                        error = null;
                    } else {
                        // For a reply {"error":"denied"} the message becomes "api error: denied";
                        // for {} it is "api error: ". The map is then cleared so the caller never
                        // gets a map and an error together.
                        message = "api error: " + ((responseObject != null) && (responseObject.containsKey("error")) ? responseObject.get("error") : "");
                        error = new Error(message);
                        log("error = " + message);
                        responseObject = null;
                    }
                } else {
                    // response.error is forwarded to the caller as is; the "unknown error" text is
                    // used only in the log line.
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(responseObject, error);
                }
            }
        };

        // Uses the header-and-body request type, with the merged headers and a null body instead
        // of form parameters.
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointGetLocationInformationCollectionControl)
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(headers)
                .setRequestBody(requestBody)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }
    /**
     * Fetches detail for one push notification. The payload is "type,suffix,1", for example type 3
     * and suffix 7 give "3,7,1". Any JSON reply is handed to completion as a map without checking
     * its keys.
     */
    public static void getPushNotificationDetail(int notificationType, int notificationSuffix, final AICallbacks.WithHashMapError completion) {
        DebugLog("invoke");


        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(null, error);
            }
            return;
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                Error error = new Error("uuid is empty");
                completion.call(null, error);
            }
            return;
        }

        // The third field is always the constant "1"; only the first two fields vary with the
        // arguments.
        final String data = notificationType + "," + notificationSuffix + "," + "1";
        DebugLog("data = " + data);

        // This header map goes straight to setCustomHeaders without getCommonRequestHeader, so
        // only the device UUID header is added by this method.
        Map<String, String> headers = new HashMap<String, String>(){ {
            put("X-AIB-DEVICE-UUID", uuid);
        }};
        final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
            put("data", data);
        }});

        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                Error error = new Error("req is null");
                completion.call(null, error);
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>(){ {
            put("req", req);
        }};
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error = null;
                HashMap<String, Object> responseObject = null;

                // No content check: any reply that parses counts as success, and error stays null.
                if (result) {
                    responseObject = response.jsonObject.toHashMap();
                    log("responseObject = " + responseObject);
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(responseObject, error);
                }
            }
        };

        // Combines the raw header map with form parameters. It targets the push server constant,
        // unlike the other endpoints in this class, which use the node server.
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAIPushServerApiEndpointGetPushNotificationDetail)
                .setCustomHeaders(headers)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }
    // endregion

    private static String getStoredAndroidUuid(Context context) {
        SharedPreferences sp = AIUtils.getSharedPreference(context);
        return ((sp != null) ? sp.getString("AndroidUUID", "") : "");
    }

    /**
     * Derives this device's UUID, saves it with its source IDs, then registers the device and the
     * given token with the server. Everything after the context checks runs inside the getAdId
     * callback. completion receives null on a non-empty reply, and an Error for every other
     * outcome.
     */
    public static void registerService(final String deviceTokenString,  final AICallbacks.WithError completion) {
        DebugLog("invoke");
        DebugLog("registrationToken = " + deviceTokenString);

        // context is used for the Android ID and the preferences; appContext is used only for the
        // advertising ID lookup. Both must be non-null before anything starts.
        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(error);
            }
            return;
        } else {
            DebugLog("context = " + context);
        }

        Context appContext = AIBeaconManager.getApplicationContext();
        if (appContext != null) {
            DebugLog("appContext = " + appContext);
        } else {
            AILog.d("error: " + "appContext is null");
            if (completion != null) {
                Error error = new Error("appContext is null");
                completion.call(error);
            }
            return;
        }

        // ＜UUID生成＞
        // AAIDを取得する（取得できない場合はnullが返ってくる）
        AIUtils.getAdId(appContext, new AICallbacks.WithString() {
            @Override
            public void call(String adId) {
                log("aaid = " + adId);
                // Replaces a null AAID with "" so that the joined data string below never contains
                // the text "null".
                String aiBeaconDeviceUUID = ((adId != null) ? adId : "");
                log("aiBeaconDeviceUUID = " + aiBeaconDeviceUUID);

                // AndroidIDを取得する
                String androidId = AIUtils.getAndroidId(context, "");
                log("androidId = " + androidId);

                String originUUID;
                String message;

                // AAIDを取得できたらAAIDを、できなかったらAndroid IDを生成のルーツとする
                if (!AIUtils.isEmpty(adId)) {
                    message = "originUUID is AAID (Android Advertising ID)";
                    originUUID = adId;
                } else {
                    message = "originUUID is Android ID";
                    originUUID = androidId;
                }
                log(message);
                log("originUUID = " + originUUID);

                // UUID生成
                String androidUUID = AIUtils.genUUID(originUUID);
                log("androidUuid = " + androidUUID);

                // Stops before anything is saved, so any UUID stored by an earlier run stays in
                // place. The fixed code 2 gives the message "Unexpected Error (2)".
                if (AIUtils.isEmpty(androidUUID)) {
                    log("androidUuid is empty");
                    String errorCode = Integer.toString(2);
                    message = "Unexpected Error (" + errorCode + ")";
                    AILog.d("error: " + message);
                    if (completion != null) {
                        Error error = new Error(message);
                        completion.call(error);
                    }
                    return;
                }

                // ＜UUID保存＞
                SharedPreferences sp = AIUtils.getSharedPreference(context);
                if (sp != null) {
                    sp.edit()
                        .putString("AndroidUUID", androidUUID)
                        .putString("mA6SZVdQtyg95hy8", adId)
                        .putString("b6T3EF29BcGUu3mE", androidId)
                        .commit();
                }

                // 端末情報の送信
                final String data = aiBeaconDeviceUUID + "," + androidUUID + "," + deviceTokenString + "," + androidId;
                log("data = " + data);

                final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
                    put("data", data);
                }});

                if (req == null) {
                    AILog.d("error: " + "req is null");
                    if (completion != null) {
                        Error error = new Error("req is null");
                        completion.call(error);
                    }
                    return;
                }

                Map<String, Object> parameters = new HashMap<String, Object>(){ {
                    put("req", req);
                }};
                AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

                AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
                    @Override
                    public void call(AIAPIResponse response) {
                        boolean result = response.result;
                        log("result = " + result);

                        String message;
                        Error error;

                        if (result) {
                            String responseText = response.responseText;
                            log("responseText = " + responseText);

                            // Any non-empty reply text counts as registered; only an empty body
                            // becomes "api error".
                            if (!responseText.isEmpty()) {
                                message = "success";
                                log(message);
                                error = null;
                            } else {
                                message = "api error";
                                AILog.d("error: " + message);
                                error = new Error(message);
                            }
                        } else {
                            message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                            AILog.d(message);
                            error = response.error;
                        }

                        if (completion != null) {
                            completion.call(error);
                        }
                    }
                };

                // Sent to the register endpoint as a plain-text form request; only this completion
                // reports the outcome.
                AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                        .setUrl(AIDefines.kAINodeServerApiEndpointRegisterService)
                        .setParameters(parameters)
                        .setResponseFormat(responseFormat)
                        .setCallback(callback);
                AIAPIManager.request(args);
            }
        });
    }
    /**
     * Sends only the stored device UUID to the global-notification reset endpoint. Any transport
     * success counts as success, because the reply body is never read.
     */
    public static void restartGlobalNotification(final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(error);
            }
            return;
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                Error error = new Error("uuid is empty");
                completion.call(error);
            }
            return;
        }

        // Concatenating with "" just yields the UUID string itself; the payload has a single
        // field.
        final String data = "" + uuid;
        DebugLog("data = " + data);

        final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
            put("data", data);
        }});

        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                Error error = new Error("req is null");
                completion.call(error);
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>(){ {
            put("req", req);
        }};
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error;

                // The reply text is not inspected, so any answer from the server clears the error.
                if (result) {
                    message = "success";
                    log(message);
                    error = null;
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointResetGlobalNotification)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }
    /**
     * Reports the device as an active user by sending its stored UUID. It has the same shape as
     * restartGlobalNotification and differs only in the endpoint.
     */
    public static void sendActiveUser(final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(error);
            }
            return;
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                Error error = new Error("uuid is empty");
                completion.call(error);
            }
            return;
        }

        final String data = "" + uuid;
        DebugLog("data = " + data);

        final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
            put("data", data);
        }});

        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                Error error = new Error("req is null");
                completion.call(error);
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>(){ {
            put("req", req);
        }};
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error;

                if (result) {
                    message = "success";
                    log(message);
                    error = null;
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointSendActiveUserInfo)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }
    /**
     * Reports one beacon contact. It checks the context, then the stored UUID, then contactInfo
     * itself, and returns at the first failure. Any parsed JSON reply is handed back as a map
     * together with a null error.
     */
    public static void sendContactInfo(final AIContactInfo contactInfo, final AICallbacks.WithHashMapError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(null, error);
            }
            return;
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                Error error = new Error("uuid is empty");
                completion.call(null, error);
            }
            return;
        }

        // Logged before the null check; concatenating a null reference just prints "null", so this
        // line runs even for a missing contactInfo.
        DebugLog("contactInfo = " + contactInfo);
        if (contactInfo == null) {
            AILog.d("error: " + "contactInfo is null");
            if (completion != null) {
                Error error = new Error("contactInfo is null");
                completion.call(null, error);
            }
            return;
        }

        // With unitId 12, UUID "u", proximity 1, rssi -60 and stayedTime 30, the data is
        // "12,u,1,-60,30". Here the UUID is the second field, not the first.
        final String data = contactInfo.unitId + "," + uuid + "," + contactInfo.proximity + "," + contactInfo.rssi + "," + contactInfo.stayedTime;
        DebugLog("data = " + data);

        final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
            put("data", data);
        }});

        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                Error error = new Error("req is null");
                completion.call(null, error);
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>(){ {
            put("req", req);
        }};
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error = null;
                HashMap<String, Object> root = null;

                if (result) {
                    // The root map is passed through as is; any checks on its keys are left to the
                    // caller.
                    root = response.jsonObject.toHashMap();
                    log("root = " + root);
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(root, error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointSendContactInfo)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }
    /**
     * Uploads AIBeaconManager's custom parameters as the JSON {"uuid": ..., "params": {...}}.
     * Success requires the exact reply text "1".
     */
    public static void sendCustomParameters(final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(error);
            }
            return;
        }

        // AIBeaconManager インスタンスの取得
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        DebugLog("AIBeaconManager.sharedInstance = " + aiBeaconManager);

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                Error error = new Error("uuid is empty");
                completion.call(error);
            }
            return;
        }

        // Entries are copied into params one at a time in the map's iteration order. Each value is
        // passed as is to JSONObject.put.
        Map<String, Object> customParameters = aiBeaconManager.customParameters;
        DebugLog(customParameters.size() + " CustomParameters");

        // Unlike the other methods, the JSONObject itself, not a joined string, is placed in the
        // map given to createRequestData.
        final JSONObject data = new JSONObject();
        try {
            data.put("uuid", uuid);

            JSONObject params = new JSONObject();

            for (Map.Entry<String, Object> entry: customParameters.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                DebugLog("put param: " + key + " = " + value);
                params.put(key, value);
            }

            data.put("params", params);
        } catch (JSONException e) {
            String message = "JSONException: message = " + e.getMessage();
            DebugLog(message);

            message = "error: " + "data parameter error";
            AILog.d(message);

            if (completion != null) {
                Error error = new Error("data parameter error");
                completion.call(error);
            }
            return;
        }

        DebugLog("data = " + data.toString());

        final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
            put("data", data);
        }});

        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                Error error = new Error("req is null");
                completion.call(error);
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>(){ {
            put("req", req);
        }};
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error;

                if (result) {
                    String responseText = response.responseText;
                    log("responseText = " + responseText);

                    // Needs the exact text "1"; "0", an empty body, or "1" with trailing
                    // whitespace all become "api error".
                    if (responseText.equals("1")) {
                        message = "success";
                        log(message);
                        error = null;
                    } else {
                        message = "api error";
                        AILog.d("error: " + message);

                        error = new Error(message);
                    }
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointSendCustomParameters)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }

    /**
     * Non-blocking shortcut; the ResultContainer returned by the full overload is discarded, so
     * results arrive only through completion.
     */
    public static void sendLocationInformation(JSONObject locationInformation, final AICallbacks.WithError completion) {
        sendLocationInformation(locationInformation, completion, false);
    }
    /**
     * Stops global notifications by sending "uuid,endTime"; for example UUID "u" and endTime 1500
     * give "u,1500". The reply body is not inspected.
     */
    public static void stopGlobalNotification(long endTime, final AICallbacks.WithError completion) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.d("error: " + "context is null");
            if (completion != null) {
                Error error = new Error("context is null");
                completion.call(error);
            }
            return;
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            AILog.d("error: " + "uuid is empty");
            if (completion != null) {
                Error error = new Error("uuid is empty");
                completion.call(error);
            }
            return;
        }

        final String data = uuid + "," + endTime;
        DebugLog("data = " + data);

        final String req = AIAPIManager.createRequestData(new HashMap<String, Object>(){ {
            put("data", data);
        }});

        if (req == null) {
            AILog.d("error: " + "req is null");
            if (completion != null) {
                Error error = new Error("req is null");
                completion.call(error);
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>(){ {
            put("req", req);
        }};
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error;

                if (result) {
                    message = "success";
                    log(message);
                    error = null;
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointStopGlobalNotification)
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);
        AIAPIManager.request(args);
    }
    /**
     * Posts the given JSON as the request body and reports the outcome twice: through completion,
     * and through the returned ResultContainer. Early failures put the same Error in both places.
     * The early-failure messages go through DebugLog only, so they appear only when the debug flag
     * is on.
     */
    public static AICallbacks.ResultContainer sendLocationInformation(JSONObject locationInformation, final AICallbacks.WithError completion, boolean isBlocking) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            DebugLog("context is null");

            Error result = new Error("context is null");

            if (completion != null) {
                completion.call(result);
            }

            // The container carries the same Error object that was just passed to completion.
            return new AICallbacks.ResultContainer().setError(result);
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            DebugLog("uuid is empty");

            Error result = new Error("uuid is empty");

            if (completion != null) {
                completion.call(result);
            }

            return (new AICallbacks.ResultContainer()).setError(result);
        }

        // ヘッダ生成
        Map<String, String> additionalHeaders = new HashMap<String, String>(){ {
            put("X-AIB-DEVICE-UUID", uuid);
        }};
        // Merged header set, with the device UUID added the same way as in
        // getLocationInformationCollectionControl.
        Map<String, String> headers = AIAPIManager.getCommonRequestHeader(additionalHeaders);

        // The body is the JSON text of locationInformation encoded with the platform default
        // charset, which is UTF-8 on Android.
        byte[] requestBody = locationInformation.toString().getBytes();
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error;

                if (result) {
                    String responseText = response.responseText;
                    log("responseText = " + responseText);

                    // Like sendCustomParameters, only the exact reply text "1" clears the error.
                    if (responseText.equals("1")) {
                        message = "success";
                        log(message);
                        error = null;
                    } else {
                        message = "api error";
                        AILog.d("error: " + message);
                        error = new Error(message);
                    }
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        DebugLog("start request");
        // isBlocking is passed through as the synchronous flag; AIAPIManager decides what that
        // changes about when the callback runs and what request returns.
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointSendLocationInformation)
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(headers)
                .setRequestBody(requestBody)
                .setResponseFormat(responseFormat)
                .setCallback(callback)
                .setSynchronous(isBlocking);
        // The returned response is used only for the container; the callback above handles the
        // same response for completion.
        AIAPIResponse response = AIAPIManager.request(args);

        // A null response gives a container with no error, so a caller must not treat that alone
        // as proof the server accepted the data. A non-null response contributes only its
        // transport error; a reply other than "1" is reported through completion, not through the
        // container.
        return new AICallbacks.ResultContainer().setError((response == null ? null : response.error));
    }
    /**
     * Non-blocking overload for a JSON batch of contacts; it differs from the AIContactInfo
     * overload in its parameter types and in reporting only an Error.
     */
    public static void sendContactInfo(JSONObject contactInfo, final AICallbacks.WithError completion) {
        sendContactInfo(contactInfo, completion, false);
    }
    /**
     * Posts a JSON batch of contacts to the multiple-contact endpoint. It uses the same header,
     * body and "1"-reply rules as sendLocationInformation, and returns a ResultContainer built the
     * same way.
     */
    public static AICallbacks.ResultContainer sendContactInfo(JSONObject contactInfo, final AICallbacks.WithError completion, boolean isBlocking) {
        DebugLog("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            DebugLog("context is null");

            Error result = new Error("context is null");

            if (completion != null) {
                completion.call(result);
            }

            return new AICallbacks.ResultContainer().setError(result);
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            DebugLog("uuid is empty");

            Error result = new Error("uuid is empty");

            if (completion != null) {
                completion.call(result);
            }

            return (new AICallbacks.ResultContainer()).setError(result);
        }

        // data is built and logged but not sent; the request below carries only the JSON body and
        // the headers.
        final String data = "" + uuid;
        DebugLog("data = " + data);

        Map<String, String> additionalHeaders = new HashMap<String, String>(){ {
            put("X-AIB-DEVICE-UUID", uuid);
        }};
        // The device UUID travels in the merged headers rather than in the body.
        Map<String, String> headers = AIAPIManager.getCommonRequestHeader(additionalHeaders);

        DebugLog("requestBody getting");
        // Encodes the JSON text with the platform default charset; the length logged next is in
        // bytes, not characters.
        byte[] requestBody = contactInfo.toString().getBytes();

        DebugLog("requestBody.length = " + requestBody.length);

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            @Override
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                log("result = " + result);

                String message;
                Error error;

                if (result) {
                    String responseText = response.responseText;
                    log("responseText = " + responseText);

                    // Only the exact reply "1" clears the error; any other text becomes "api
                    // error" for completion.
                    if (responseText.equals("1")) {
                        message = "success";
                        log(message);
                        error = null;
                    } else {
                        message = "api error";
                        AILog.d("error: " + message);
                        error = new Error(message);
                    }
                } else {
                    message = "error: " + ((response.error != null) ? response.error.getMessage() : "unknown error");
                    AILog.d(message);
                    error = response.error;
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        DebugLog("start request");

        // Same request shape as sendLocationInformation; only the URL and the body content differ.
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl(AIDefines.kAINodeServerApiEndpointSendMultipleContactInfo)
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(headers)
                .setRequestBody(requestBody)
                .setResponseFormat(responseFormat)
                .setCallback(callback)
                .setSynchronous(isBlocking);
        // With isBlocking false the container's error depends on what AIAPIManager returns before
        // the request completes.
        AIAPIResponse response = AIAPIManager.request(args);

        // As in sendLocationInformation, a null response gives a container with no error, and a
        // reply other than "1" is reported only through completion.
        return new AICallbacks.ResultContainer().setError((response == null ? null : response.error));
    }
}
