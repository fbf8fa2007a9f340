package jp.co.quarotia.activity

import android.util.Log
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager

class BeaconMonitoringLambda {
    suspend fun invokeSuspend() {
        // Any Throwable from starting monitoring is logged and swallowed.
        try {
            AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
        } catch (t: Throwable) {
            Log.e(MainActivity.tag, "error occured,", t)
        }
    }

}
