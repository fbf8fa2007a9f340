package app.bridge

/** Whether the app may post notifications, as the code the Dart side gets. */
enum class PushPermissionState(val code: Int) {
    Enabled(1),
    Disabled(0),
    UnAvailable(-1)
}
