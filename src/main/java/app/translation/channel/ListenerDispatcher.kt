/*
 * Forwards channel engine events to the optional callback, and does nothing when it is null.
 * Interim results go to onRecognized and final results go to onTranslate, each with the result's
 * isLast flag. Audio data is passed on with a new Result that carries a copy of the incoming extra
 * data. For two-channel audio, when one decrypted key is missing from that copy, a decrypted value
 * is stored under another decrypted key.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result

class ListenerDispatcher : TranslationChannelHandler() {

    override fun onResult(engine: AbstractChannelEngine, config: TmkTransChannelConfig, result: Result<*>) {
        callback?.onRecognized(engine, result, result.isLast)
    }

    override fun onFinalResult(engine: AbstractChannelEngine, config: TmkTransChannelConfig, result: Result<*>) {
        callback?.onTranslate(engine, result, result.isLast)
    }

    /**
     * The incoming map is copied, so the caller's map is not modified by the insert below; a null
     * map becomes an empty mutable map.
     */
    override fun onAudioData(engine: AbstractChannelEngine, audioData: ByteArray, channels: Int, extraData: Map<String, Any?>?) {
        //  1. 如果 extraData 为空，则创建一个新的 Map.
        val newExtraData = extraData?.toMutableMap() ?: mutableMapOf()

        //  2. 如果 channels 为 2, 并且 key 不存在，则添加上.
        if (channels == 2 && !newExtraData.containsKey(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-50, -94, -25, -46, -121, -8, 77, 41)
                )
            )
        ) {
            // This entry is added only when channels is exactly 2; for mono or any other count the
            // copied map is passed on unchanged.
            newExtraData[StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-112, 10, 1, 68, -126, -60, 73, 58, -124, 11, 0),
                byteArrayOf(-15, 127, 101, 45, -19, -101, 59, 85)
            )] = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(96, -35, 85, -104, 117, -64),
                byteArrayOf(19, -87, 48, -22, 16, -81, 109, 35)
            )
        }

        //  3. 创建携带 extraData 的 Result 对象
        val decoratedResult = Result.Builder<Any>()
            .setExtraData(newExtraData)
            .build()

        //  4. 触发回调
        callback?.onAudioDataReceive(engine, decoratedResult, audioData, channels)
    }
}
