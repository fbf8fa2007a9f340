/*
 * Builds one ZenneTia for each platform view, passing the shared messenger and the view id; the
 * creation args are ignored.
 */
package app.zennetia

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.common.StandardMessageCodec

class ZenneTiaFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return ZenneTia(context, messenger, id)
    }
}
