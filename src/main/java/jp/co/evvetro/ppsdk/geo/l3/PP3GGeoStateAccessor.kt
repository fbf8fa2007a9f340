/*
 * Reports geo as working only while the SDK state is WORK and geo has been started, reading both
 * on every access.
 */
package jp.co.evvetro.ppsdk.geo.l3

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF

class PP3GGeoStateAccessor(private val sdkContext: PP3CSDKContextIF) : PP3GGeoStateAccessorIF {
    override val isGeoWorking: Boolean
        get() = sdkContext.ppsdkStateAccessor.ppSdkState == PP3CPPSdkState.WORK && sdkContext.ppsdkStateAccessor.isGeoStart
}
