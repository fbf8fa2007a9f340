/*
 * Wraps the generator as a function that always reports true.
 */
package jp.co.evvetro.ppsdk.core.userlog

/**
 * 日志生成操作
 */
class UserLogGenerateAction(
    private val generator: UserLogGenerator
) : () -> Boolean {

    override fun invoke(): Boolean {
        generator.generateUserLog()
        return true
    }
}
