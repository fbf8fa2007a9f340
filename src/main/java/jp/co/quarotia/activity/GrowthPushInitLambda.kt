package jp.co.quarotia.activity

import android.util.Log
import app.network.AppTracker
import com.growthbeat.GrowthbeatCore
import com.growthpush.GrowthPush

class GrowthPushInitLambda (
    private val clientId: String,
    private val activity: MainActivity,
) {
    suspend fun invokeSuspend() {
        try {

            if (AppTracker.isGpEnabled()) {
                GrowthPush.getInstance().requestRegistrationId(clientId)
                GrowthbeatCore.getInstance().waitClient().let {
                    Log.d(MainActivity.tag, "@@@ growth-beat:clientId is ${it.id}")
                }
            } else {
                Log.d(MainActivity.tag, "@@@ gp is disabled!")
            }

            // The state becomes initComplete whether gp is enabled or not.
            MainActivity.updateGrowthPushState(activity, MainActivity.GrowthPushInitState.initComplete)
            Log.d(MainActivity.tag, "@@@ start growth push completed")

        } catch (t: Throwable) {
            Log.e(MainActivity.tag, "error occured", t)
            MainActivity.updateGrowthPushState(activity, MainActivity.GrowthPushInitState.initGPError)

            activity.reportError(t)
        }
    }

}
