package app.network

/** Where the app stands: in front, behind, or without a task. */
enum class AppState {
    FOREGROUND,
    BACKGROUND,
    GONE
}
