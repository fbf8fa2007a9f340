package convert

/** How a received push is rewritten before it is handled. */
enum class ConvertMode {
    NoConvert,
    ModeReproDummyDeepLink
}
