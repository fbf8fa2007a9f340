package jp.co.evvetro.ppsdk.core.l3

/** Brings the loaded libraries' data from the data host up to date; each library adds its updater. */
class PP3CS3ResourceManager {
    private val updaters = LinkedHashMap<String, () -> String>()

    @Synchronized
    fun addUpdater(libraryId: String, updater: () -> String) {
        updaters[libraryId] = updater
    }

    /** "0" when every library is up to date, else the first library's error code. */
    fun doUpdateS3Resource(): String {
        val current = synchronized(this) { ArrayList(updaters.values) }
        for (updater in current) {
            val result = updater()
            if (result != "0") return result
        }
        return "0"
    }
}
