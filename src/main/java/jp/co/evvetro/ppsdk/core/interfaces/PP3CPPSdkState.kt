/*
 * The SDK's run states; PP3CSDKController sets STOP, REMOTE_STOP or WORK.
 */
package jp.co.evvetro.ppsdk.core.interfaces

enum class PP3CPPSdkState {
    STOP,
    REMOTE_STOP,
    LOADING,
    WORK
}
