package jp.co.evvetro.ppsdk.core.consts

/** How the user information disclosure is shown. */
enum class PP3CUserInformationDisclosureType {
    WebView,
    Dialog,
    LowerHalfView
}
