/*
 * Runs one check-in attempt as a chain of guard steps, each of which reports a failure code
 * through the owning CheckInManager and returns early. The guards check the SDK state, the geo
 * library version, the registered "geo" service, its readiness, and then a resource refresh. Only
 * when all of them pass does it call the service's checkIn, save any returned location, and report
 * code "0" with the check-in result. Every outcome goes to the same onResult callback, and the
 * manager's notifyError and notifyResult methods do the reporting.
 */
package jp.co.evvetro.ppsdk.core.checkin

import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class CheckInFlow(
    private val paramMap: HashMap<String, Any>?,
    private val owner: CheckInManager,
    private val onResult: (code: String, message: String?, result: PPCheckInResult?) -> Unit
) {

    suspend fun run(scope: CoroutineScope) {

        val state = owner.checkSdkState()
        // STOP reports 1011 and REMOTE_STOP reports 1012; any other state lets the flow continue.
        if (state == PP3CPPSdkState.STOP) {
            owner.notifyError(
                "1011",
                "PPSDKが起動していない",
                onResult
            )
            return
        }
        if (state == PP3CPPSdkState.REMOTE_STOP) {
            owner.notifyError(
                "1012",
                "PPSDKがリモート停止している",
                onResult
            )
            return
        }

        // 位置情報ライブラリの取得
        val geoVer = owner.sdk.appSettingAccessor.geoVer
        if (geoVer == null) {
            // 位置情報ライブラリが確認できない場合、エラー通知
            owner.notifyError(
                "1030",
                "ジオライブラリが確認できない",
                onResult
            )
            return
        }

        // The service comes from the shared companion map under the key "geo". A missing entry
        // reports the same 1030 code as a missing geoVer.
        val checkInService = CheckInManager.checkInServices["geo"]

        // サービスが存在しなければエラー通知
        if (checkInService == null) {
            owner.notifyError(
                "1030",
                "ジオライブラリが確認できない",
                onResult
            )
            return
        }


        // チェックイン準備状況を確認
        if (!owner.checkAvailable(checkInService.isCheckInAvailable(), onResult)) {
            return
        }

        // Any return other than "0" is forwarded as the result code, with a message picked by the
        // table below. For example, "1002" reports the communication failure message, and codes
        // not in the table get the generic unexpected-error message.
        var ret = owner.sdk.s3ResourceManager.doUpdateS3Resource()
        // S3による値更新
        if ("0" != ret) {
            owner.notifyResult(
                ret, when (ret) {
                    "1011" -> "PPSDKが起動していない"
                    "1012" -> "PPSDKがリモート停止している"
                    "1002" -> "通信ができませんでした"
                    "1003" -> "認証に失敗しました"
                    "1030" -> "ジオライブラリが確認できない"
                    "1031" -> "ジオライブラリが起動していない"
                    "1032" -> "ジオライブラリがリモート停止している"
                    "1033" -> "位置情報権限がない"
                    "1034" -> "正確な位置情報権限がない"
                    "1035" -> "端末位置情報がオフになっている"
                    "1036" -> "GooglePlayServiceにアクセスできない"
                    "1041" -> "現在チェックイン処理中"
                    "1042" -> "ジオリストの取得ができない"
                    "1043" -> "有効位置情報の取得ができない"
                    "1051" -> "処理時間オーバー"
                    else -> "予期せぬエラー"
                }, null, onResult, true
            )
            return
        }
        // delay is a cancellable suspension point, so a timeout from the enclosing withTimeout can
        // take effect here before checkIn starts.
        delay(1)

        // checkIn returns a pair. Its first value goes through the same availability check, and
        // its second carries the result that may hold a location.
        val checkInResult = checkInService.checkIn(paramMap)
        // チェックイン結果を確認
        if (!owner.checkAvailable(checkInResult.first, onResult)) {
            return
        }
        val location = checkInResult.second.location
        // The location is saved under the key "location" only when it is non-null, but the success
        // result is reported in either case.
        if (location != null) {
            owner.sdk.locationLogGenerator.saveLocation(
                "location",
                location
            )
        }
        // 位置ログの保存


        owner.notifyResult(
            "0",
            null,
            checkInResult.second,
            onResult,
            true
        )
    }
}
