package app.zennetia

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ZenneTiaPlugin : FlutterPlugin {

    companion object {
        private const val TAG = "ZenneTiaPlugin"
        private const val VIEW_TYPE = "plugins.quarotia.views/zennetia"
    }

    override fun b(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must request this same view type string to embed the view.
        flutterPluginBinding.d().registerViewFactory(VIEW_TYPE, ZenneTiaFactory(flutterPluginBinding.binaryMessenger))
    }

    /**
     * Nothing is unregistered on detach; the factory stays registered.
     */
    override fun i(binding: FlutterPlugin.FlutterPluginBinding) {
        // ignore
    }
}
