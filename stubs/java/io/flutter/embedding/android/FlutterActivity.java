// Stand-in for the Flutter embedding (not served by a registry): the activity that shows the Flutter UI; getCachedEngineId
// names the engine it runs on.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
    public String getCachedEngineId() {
        return getIntent().getStringExtra("cached_engine_id");
    }
}
