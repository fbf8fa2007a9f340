package app.attribution

import android.content.Context
import android.net.Uri
import android.view.InputEvent
import androidx.privacysandbox.ads.adservices.java.internal.asListenableFuture
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager
import b9.w0_2
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import r1.m_2
import r1.n_2
import r1.o_2

/**
 * Wraps suspend measurement calls as ListenableFuture so callers that cannot use coroutines can
 * await the results.
 */
abstract class MeasurementApi {
    abstract fun getMeasurementApiStatus(): ListenableFuture<Int>
    abstract fun registerTrigger(trigger: Uri): ListenableFuture<Unit>

    companion object {
        @JvmStatic
        fun obtain(context: Context): MeasurementApi? {
            // Returns null when the platform provides no MeasurementManager, so every caller must
            // handle null.
            val measurementManager: MeasurementManager = MeasurementManager.obtain(context) ?: return null
            return MeasurementImpl(measurementManager)
        }
    }

    class MeasurementImpl(private val mMeasurementManager: MeasurementManager) : MeasurementApi() {
        override fun getMeasurementApiStatus(): ListenableFuture<Int> {
            // Each call builds a fresh scope on the w0_2.a() dispatcher that nothing else cancels.
            // A failure in the suspend call completes the returned future exceptionally instead of
            // throwing here.
            return CoroutineScope(w0_2.a()).async {
                mMeasurementManager.getMeasurementApiStatus()
            }.asListenableFuture()
        }

        override fun registerTrigger(trigger: Uri): ListenableFuture<Unit> {
            return CoroutineScope(w0_2.a()).async {
                mMeasurementManager.registerTrigger(trigger)
            }.asListenableFuture()
        }

        fun deleteRegistrations(deletionRequest: DeletionRequest): ListenableFuture<Unit> {
            return CoroutineScope(w0_2.a()).async {
                mMeasurementManager.deleteRegistrations(deletionRequest)
            }.asListenableFuture()
        }

        fun registerSource(attributionSource: Uri, inputEvent: InputEvent?): ListenableFuture<Unit> {
            return CoroutineScope(w0_2.a()).async {
                mMeasurementManager.registerSource(attributionSource, inputEvent)
            }.asListenableFuture()
        }

        fun registerWebSource(request: m_2): ListenableFuture<Unit> {
                return CoroutineScope(w0_2.a()).async {
                    mMeasurementManager.d(request)
                }.asListenableFuture()
        }

        fun registerWebTrigger(request: n_2): ListenableFuture<Unit> {
                return CoroutineScope(w0_2.a()).async {
                    mMeasurementManager.f(request)
                }.asListenableFuture()
        }

        fun registerWebSourceRequest(request: o_2): ListenableFuture<Unit> {
                return CoroutineScope(w0_2.a()).async {
                    mMeasurementManager.g(request)
                }.asListenableFuture()
        }
    }
}
