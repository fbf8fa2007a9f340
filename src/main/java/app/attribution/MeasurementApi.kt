/*
 * Exposes the AndroidX privacy sandbox MeasurementManager's suspend calls as Guava
 * ListenableFutures, for callers that work with futures rather than coroutines. Callers first get
 * an instance from obtain, then call the wrapper methods. Each wrapper starts an async block on
 * Dispatchers.Default, which calls the manager, and returns that Deferred converted with
 * asListenableFuture. The abstract base exposes only the status query and trigger registration;
 * the other operations are reachable only through the MeasurementImpl type.
 */
package app.attribution

import android.content.Context
import android.net.Uri
import android.view.InputEvent
import kotlinx.coroutines.guava.asListenableFuture
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import androidx.privacysandbox.ads.adservices.measurement.SourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest

abstract class MeasurementApi {
    abstract fun getMeasurementApiStatus(): ListenableFuture<Int>
    abstract fun registerTrigger(trigger: Uri): ListenableFuture<Unit>

    companion object {
        @JvmStatic
        fun obtain(context: Context): MeasurementApi? {
            val measurementManager: MeasurementManager = MeasurementManager.obtain(context) ?: return null
            return MeasurementImpl(measurementManager)
        }
    }

    /**
     * The wrapped manager is the only state, and every method forwards one call to it without
     * changing arguments or results.
     */
    class MeasurementImpl(private val mMeasurementManager: MeasurementManager) : MeasurementApi() {
        override fun getMeasurementApiStatus(): ListenableFuture<Int> {
            // Each call builds a fresh scope on the Dispatchers.Default dispatcher that nothing else cancels.
            // A failure in the suspend call completes the returned future exceptionally instead of
            // throwing here.
            return CoroutineScope(Dispatchers.Default).async {
                // The Int is passed through unchanged, so its meaning comes from
                // MeasurementManager's status constants.
                mMeasurementManager.getMeasurementApiStatus()
            }.asListenableFuture()
        }

        override fun registerTrigger(trigger: Uri): ListenableFuture<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                mMeasurementManager.registerTrigger(trigger)
            }.asListenableFuture()
        }

        /**
         * This and the methods below are not on the abstract type, so code holding a
         * MeasurementApi must have a MeasurementImpl to reach them.
         */
        fun deleteRegistrations(deletionRequest: DeletionRequest): ListenableFuture<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                mMeasurementManager.deleteRegistrations(deletionRequest)
            }.asListenableFuture()
        }

        fun registerSource(attributionSource: Uri, inputEvent: InputEvent?): ListenableFuture<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                // The inputEvent is forwarded exactly as given, including null.
                mMeasurementManager.registerSource(attributionSource, inputEvent)
            }.asListenableFuture()
        }

        fun registerWebSource(request: WebSourceRegistrationRequest): ListenableFuture<Unit> {
                return CoroutineScope(Dispatchers.Default).async {
                    mMeasurementManager.registerWebSource(request)
                }.asListenableFuture()
        }

        fun registerWebTrigger(request: WebTriggerRegistrationRequest): ListenableFuture<Unit> {
                return CoroutineScope(Dispatchers.Default).async {
                    mMeasurementManager.registerWebTrigger(request)
                }.asListenableFuture()
        }

        /**
         * Forwards to the registerSource overload that takes a SourceRegistrationRequest, not to
         * registerWebSource.
         */
        fun registerWebSourceRequest(request: SourceRegistrationRequest): ListenableFuture<Unit> {
                return CoroutineScope(Dispatchers.Default).async {
                    mMeasurementManager.registerSource(request)
                }.asListenableFuture()
        }
    }
}
