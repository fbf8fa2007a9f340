package jp.co.evvetro.ppsdk.notice.l3.db

/** One unit of work on the notice DBs; execute answers its result. */
abstract class DbOperation {
    abstract fun execute(): Any?
}
