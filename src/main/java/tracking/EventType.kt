package tracking

/** The kinds of tracking event the Dart side sends as event_type. */
enum class EventType {
    onload,
    tap,
    complete,
    search;

    companion object {
        /** Throws IllegalArgumentException for a value that names no event type. */
        fun fromValue(value: String): EventType = valueOf(value)
    }
}
