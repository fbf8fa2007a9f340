// Stand-in for the Flutter embedding (not served by a registry): the Application base class of a Flutter app.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
