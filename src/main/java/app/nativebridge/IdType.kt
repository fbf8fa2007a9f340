package app.nativebridge

/** The two kinds of news ids: their value in a call's "target", their key in replies, and their store key. */
enum class IdType(val value: String, val key: String) {
    Campaign("campaign", "campaign"),
    Announcement("announcement", "announcement");

    fun typeKey(): String = key
}
