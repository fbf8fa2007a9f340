package jp.co.evvetro.ppsdk.core.user_information_disclosure

/** The app's callback for when the user closes the disclosure. */
object DisclosureCallbackHolder {
    var callback: (() -> Unit)? = null

    fun close() {
        callback?.invoke()
    }
}
