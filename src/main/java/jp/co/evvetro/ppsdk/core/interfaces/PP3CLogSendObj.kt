package jp.co.evvetro.ppsdk.core.interfaces

/** One log batch to send; callback gets the HTTP status code and the reply. */
class PP3CLogSendObj(val body: String, val callback: (String, String?) -> Unit)
