package jp.co.evvetro.ppsdk.core.interfaces

/** One stored log: its type ("user", "location", "debug", ...), whether it is atomic, its JSON data. */
class PP3CLogDBEntity(
    val id: Long,
    val logType: String,
    val isAtomic: Boolean,
    val logData: String,
    val created: String
)
