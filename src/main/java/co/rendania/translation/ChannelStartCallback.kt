/*
 * Handles the single result of a channel start request: success calls channel.register(), and
 * failure clears started and calls unregister(). After either, the optional callback is posted to
 * the main handler.
 */
package co.rendania.translation

import app.translation.channel.TranslationCallback

import java.util.concurrent.atomic.AtomicBoolean

internal class ChannelStartCallback(
    private val channel: TmkTranslationChannel,
    private val successCallback: (() -> Unit)?,
    private val errorCallback: ((Int, String) -> Unit)?
) : TranslationCallback {
    // 保证结果只处理一次
    private val handled = AtomicBoolean(false)

    override fun onSuccess() {
        // Only the first result is processed, because the flag is shared by both methods.
        if (!handled.compareAndSet(false, true)) return
        channel.register()
        successCallback?.let { callback ->
            channel.mainHandler.post { callback() }
        }
    }

    override fun onError(code: Int, message: String) {
        if (!handled.compareAndSet(false, true)) return
        channel.started.set(false)
        channel.unregister()
        errorCallback?.let { callback ->
            channel.mainHandler.post { callback(code, message) }
        }
    }
}
