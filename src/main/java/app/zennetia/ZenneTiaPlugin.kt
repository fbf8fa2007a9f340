/*
 * Registers the ZenneTia factory under a fixed view type when attached to the engine; Flutter code
 * embeds views by this string. Detaching does nothing.
 */
package app.zennetia

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ZenneTiaPlugin : FlutterPlugin {

    companion object {
        private const val TAG = "ZenneTiaPlugin"
        /**
         * ZenneTia builds its per-view channel names from this same text, followed by an
         * underscore and the view id.
         */
        private const val VIEW_TYPE = "plugins.quarotia.views/zennetia"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding.platformViewRegistry.registerViewFactory(VIEW_TYPE, ZenneTiaFactory(flutterPluginBinding.binaryMessenger))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // ignore
    }
}
