package jp.co.quarotia.activity

import android.util.Log
import tracking.AppTracker
import r6.a_2
import i6.b_2

class GrowthPushInitLambda (
    private val clientId: String,
    private val activity: MainActivity,
) {
    suspend fun invokeSuspend() {
        try {

            if (AppTracker.isGpEnabled) {
                a_2.r().x(clientId)
                b_2.f().j().let {
                    Log.d(MainActivity.tag, "@@@ growth-beat:clientId is ${it.j()}")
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
