/*
 * Opens one named RTC channel on a session from suspending code.
 */
package app.rtm

/**
 * 在协程中为指定频道调用会话的挂起处理。
 */
class ChannelOpener(
    private val session: TranslationChannel,
    private val channel: String,
) {
    suspend fun invokeSuspend() {
        session.openChannel(channel)
    }
}
