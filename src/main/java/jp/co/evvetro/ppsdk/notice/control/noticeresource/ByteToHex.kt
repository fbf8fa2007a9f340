/*
 * Formats a number's low byte as two lowercase hex digits; for example, 255 gives ff.
 */
package jp.co.evvetro.ppsdk.notice.control.noticeresource

object ByteToHex: (Number) -> String {
    override fun invoke(number: Number) = String.format("%02x", number.toByte())
}
