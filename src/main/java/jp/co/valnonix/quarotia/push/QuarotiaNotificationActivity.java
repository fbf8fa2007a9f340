/*
 * Minimal activity that shows a pushed message in a TextView built in code. The text is set from
 * the launch intent on each resume, and a touch closes the activity.
 */
package jp.co.valnonix.quarotia.push;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QuarotiaNotificationActivity extends Activity {
    public TextView messageView = null;
    public String ticketType = null;
    public String parentActivity = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("サンプルからのご連絡");

        ticketType = this.getIntent().getStringExtra("ticketType");
        parentActivity = this.getIntent().getStringExtra("parent");
        // The background notification intent carries no "parent" extra, so null becomes "" here.
        if (parentActivity == null) {
            parentActivity = "";
        }

        Log.v("QuarotiaNotificationAct", "nameTopActivityClass=" + parentActivity);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        // メッセージ表示用
        messageView = new TextView(this);
        layout.addView(messageView);

        setContentView(layout);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onResume always follows onRestart, so on a restart the text is set twice from the same
        // launch intent.
        if (getIntent() != null) {
            if (getIntent().hasExtra("message")) {
                messageView.setText(getIntent().getStringExtra("message"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getIntent() != null) {
            if (getIntent().hasExtra("message")) {
                messageView.setText(getIntent().getStringExtra("message"));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that no view consumes closes the activity and is reported as handled.
        finish();
        return true;
    }
}
