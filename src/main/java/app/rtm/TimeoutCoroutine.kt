/*
 * Waits until a TranslationChannel has logged in, subscribed and joined, and returns the outcome
 * as a Result.
 */
package app.rtm

import kotlinx.coroutines.withTimeout

/**
 * 在超时限制内等待通道就绪，并把结果包装为 Result 返回。
 */
class TimeoutCoroutine(
    private val session: TranslationChannel,
) {
    suspend fun invokeSuspend(): Result<Unit> = try {
        // The 60000 ms limit covers all three awaits together, not each one separately. A timeout
        // throws an Exception subclass, so it becomes Result.failure.
        withTimeout(60000L) {
            session.loginDeferred.await()
            session.subscribeDeferred.await()
            session.joinDeferred.await()
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
