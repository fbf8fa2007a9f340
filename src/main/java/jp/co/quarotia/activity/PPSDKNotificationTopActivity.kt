/*
 * Passes the notification-click intent and application context to PPNoticeManager.onNoticeClick,
 * then finishes at once, so this activity shows nothing itself.
 */
package jp.co.quarotia.activity

import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import jp.co.evvetro.ppsdk.notice.PPNoticeManager

class PPSDKNotificationTopActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PPNoticeManager.onNoticeClick(intent, applicationContext)
        finish()
    }
        
    
}
