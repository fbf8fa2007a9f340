package jp.co.evvetro.ppsdk.notice.control

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch

/** The app's answer to a notice broadcast: isExecFlg when the app took it (-1). latch opens on the answer. */
class NoticeTapResultReceiver : BroadcastReceiver() {
    val latch = CountDownLatch(1)

    @Volatile
    var isExecFlg = false

    override fun onReceive(context: Context, intent: Intent) {
        isExecFlg = resultCode == -1
        latch.countDown()
    }
}
