/*
 * Relays a notification tap to MainActivity: the launching intent's extras are copied into a new
 * MainActivity intent and, when the application holds a non-null mainActivity, are also passed
 * straight to its handleNotificationExtras; then MainActivity is started and this activity
 * finishes.
 */
package jp.co.quarotia.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import jp.co.quarotia.QuarotiaFlutterApplication

class DummyNotificationReceiverActivity : Activity() {

    companion object {
        const val TAG = "DummyNotificationReceiverActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val intent = Intent(this, MainActivity::class.java)
        if (getIntent().extras != null) {
            intent.putExtras(getIntent().extras!!)
        }
        var flutterActivity = application
        if(flutterActivity is QuarotiaFlutterApplication) {
            (flutterActivity as? QuarotiaFlutterApplication)?.run {
                // When mainActivity is null, the extras reach MainActivity only through the intent
                // started below.
                if (mainActivity == null) {
                    Log.d(TAG, "@@@ flutter Activity is none!!!!")
                } else {
                    Log.d(TAG, "@@@ +++ flutter Activity  Exists!!!!")
                    getIntent().extras?.let { mainActivity!!.handleNotificationExtras(it) }
                }
            }

        }
        startActivity(intent)
        finish()
    }
}
