/*
 * Background worker that replays a geo action queued by PP3GGeoEventReceiver. It rebuilds an
 * Intent from the stored action string, initialises the SDK manager, hands the intent to the
 * controller and logs start and end. Any exception goes to the error log. The worker reports
 * success in every case.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Context
import android.content.Intent

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import jp.co.evvetro.ppsdk.core.PPSDKManager

class PP3GGeoWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): ListenableWorker.Result {
        try {
            // CoroutineWorkerではなく、通常のWorkerのdoWorkは同期的に処理される

            val intent = Intent(inputData.getString("intent_key_action"))



            // PPSDKManagerの初期化
            PPSDKManager.sharedManager(applicationContext)

            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog(
                    "debug", "ジオWorker処理 開始 [intent:$intent]", null)

            // Every branch makes the same call, so the controller's own when decides what happens;
            // actions it does not know fall through to its empty else.
            when (intent.action) {
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }
                "jp.pp.geofence.location.changed" -> {
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }
                "jp.pp.geofence.detect" -> {
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }

                else -> {
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }
            }

            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog(
                    "debug", "ジオWorker処理 終了 [intent:$intent]", null)


        } catch (e: Exception) {
            // The error is stored, but the code still reaches the success return below.
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.storeErrorLog(e)
        }

        // Returning success even after a caught error means this request is marked finished rather
        // than retried.
        return ListenableWorker.Result.success()
    }
}
