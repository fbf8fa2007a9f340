/*
 * Receives geo broadcasts, initialises the SDK manager, then dispatches on the intent action.
 * Boot-completed and package-replaced are deferred to PP3GGeoWorker through a one-time WorkManager
 * request. Location-changed and detect intents go straight to the controller, which posts them to
 * the geo thread. Every other action is ignored, and any exception is caught.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import jp.co.evvetro.ppsdk.core.PPSDKManager

class PP3GGeoEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // This log runs before sharedManager, so when the controller has no SDK context yet,
            // nothing is logged.
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog(
                    "debug", "ジオイベント受信 [intent:$intent]", null)

            // PPSDKManagerの初期化
            PPSDKManager.sharedManager(context)

            when (intent.action) {
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {

                    val oneTimeWorkRequestBuilder = OneTimeWorkRequest.Builder(
                            PP3GGeoWorker::class.java)

                    // intentからactionを取得
                    val inputData = Data.Builder()
                            .putString("intent_key_action", intent.action)
                            .build()
                    oneTimeWorkRequestBuilder.setInputData(inputData)

                    val oneTimeWorkRequest = oneTimeWorkRequestBuilder.build()
                    WorkManager.getInstance(context).enqueue(oneTimeWorkRequest)
                }
                "jp.pp.geofence.location.changed" -> {
                    // The original intent is passed here with its extras, so the controller can
                    // pull the LocationResult from it.
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }
                "jp.pp.geofence.detect" -> {
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }

                else -> {

                }
            }


        } catch (e: Exception) {
        }
    }
}
