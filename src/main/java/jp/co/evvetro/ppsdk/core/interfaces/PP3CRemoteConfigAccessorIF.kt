package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CRemoteConfigAccessorIF {
    /** The remote setting under key as clazz, or defaultValue when it is not set or of another type. */
    fun <T> getValue(key: String, clazz: Class<T>, defaultValue: T?): T?
}
