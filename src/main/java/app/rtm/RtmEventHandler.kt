/*
 * Receives RTM events for a TranslationChannel, turns binary MessagePack messages into JSON, and
 * dispatches them by a type string read from that JSON. A room-close message notifies the listener
 * and releases the channel's RTM client. Trace messages go to the channel callback. Info, bubble
 * and bubble-end messages are parsed with Gson into BaseMessage wrappers and handed to the
 * channel's event listener. Most listener calls are posted through the channel's main handler,
 * while callback calls and the info update run on the thread that delivered the event. Any
 * exception during parsing or dispatch is logged and dropped.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import app.log.AnalyticsEvent
import app.log.DiagnosisLogger
import channel.BubbleMessageType
import channel.RoomMessageType
import channel.RtmMessageType
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.Gson
import io.agora.rtm.MessageEvent
import io.agora.rtm.PresenceEvent
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmEventListener
import kotlinx.coroutines.launch
import model.BaseMessage
import model.BubbleEndData
import model.TranslationChunk
import org.json.JSONObject
import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker
import org.msgpack.value.Value

/**
 * Holds only the owning channel and keeps no state of its own; the channel's rtmClient,
 * mainHandler, scope, eventListener and callback are read again on each message.
 */
internal class RtmEventHandler(private val client: TranslationChannel) : RtmEventListener {
    
    /**
     * Connection state changes are ignored, so nothing in this handler reacts to disconnects or
     * reconnects.
     */
    override fun onConnectionStateChanged(
        channelName: String,
        state: RtmConstants.RtmConnectionState,
        reason: RtmConstants.RtmConnectionChangeReason
    ) {}

    /**
     * Each message is unpacked, logged and parsed before dispatch. A missing key, a wrong JSON
     * shape or a failed cast throws into the single catch at the end, so a malformed message never
     * reaches the listener.
     */
    override fun onMessageEvent(event: MessageEvent) {
        val decryptor = StringFogHelper.fogImpl
        try {

            // Non-binary messages are skipped with no log and no callback.
            if(event.message.type == RtmConstants.RtmMessageType.BINARY){
                // 二进制消息体为 MessagePack，先转成 JSON
                val byteArray:ByteArray = event.message.data as ByteArray
                // The payload is read as one MessagePack value; any bytes after that first value
                // are not read.
                val unpacker: MessageUnpacker = MessagePack.newDefaultUnpacker(byteArray)
                val value: Value = unpacker.unpackValue()
                unpacker.close()
                val json = value.toJson()
                SdkDiagnosisManager.d(decryptor.decrypt(byteArrayOf(), byteArrayOf((-50).toByte(), 8.toByte(), 44.toByte(), 78.toByte(), 87.toByte(), (-89).toByte(), 99.toByte(), 10.toByte())), "onStreamMessage data:"+ json)
                val jsonObject = JSONObject(json)
                // Without this key the message is dropped silently. If the key read on the next
                // line is absent, getString throws and the catch logs the error.
                if (jsonObject.has(decryptor.decrypt(byteArrayOf(), byteArrayOf(64.toByte(), (-93).toByte(), 36.toByte(), (-126).toByte(), 98.toByte(), (-29).toByte(), 60.toByte(), (-20).toByte())))) {
                    val typeStr = jsonObject.getString(decryptor.decrypt(byteArrayOf(), byteArrayOf((-112).toByte(), 89.toByte(), 57.toByte(), (-59).toByte(), (-41).toByte(), (-8).toByte(), 53.toByte(), 75.toByte())))
                    when (typeStr) {
        
                        // Only a room message whose nested type equals RoomMessageType.CLOSE acts;
                        // other room types are ignored.
                        RtmMessageType.ROOM.value -> {
                            if(jsonObject.has(decryptor.decrypt(byteArrayOf(), byteArrayOf(53.toByte(), (-8).toByte(), 7.toByte(), 66.toByte(), (-77).toByte(), (-118).toByte(), (-18).toByte(), 98.toByte())))){
                                // This inner typeStr shadows the outer one only inside this block.
                                val typeStr = jsonObject.getString(decryptor.decrypt(byteArrayOf(), byteArrayOf((-42).toByte(), 83.toByte(), 119.toByte(), 59.toByte(), 44.toByte(), (-114).toByte(), 19.toByte(), (-72).toByte())))
                                if(typeStr == RoomMessageType.CLOSE.value){
                                    SdkDiagnosisManager.d(decryptor.decrypt(byteArrayOf(), byteArrayOf()), "closeRoomJson: " + json)
                                    // The client is captured now, so the coroutine releases the
                                    // client that was active when the close arrived, even if
                                    // client.rtmClient changes before the coroutine runs.
                                    val rtmClient = client.rtmClient
                                    client.mainHandler.post {
                                        client.eventListener?.onRoomClosed()
                                    }
                                    // Release runs in the channel's scope and is not ordered
                                    // against the posted onRoomClosed, so either may happen first.
                                    client.scope.launch {
                                        TranslationChannel.releaseClient(client, rtmClient)
                                    }
                                }
                            }
                        }
                        RtmMessageType.TRACE.value -> {
                            // Trace messages are parsed with GsonUtils and ResultWrapperTypeToken,
                            // unlike the other branches, which each build a fresh Gson.
                            val bot = GsonUtils.fromJson<BaseMessage<TranslationChunk>>(json, ResultWrapperTypeToken().type)
                            // When normalizeUid returns null the callback is skipped. Otherwise it
                            // receives the id and its first character: "abc" gives "a", and an
                            // empty id gives "".
                            val traceId = TranslationChannel.normalizeUid(bot.trace_id)
                            traceId?.let { 
                                // This call runs directly on the delivering thread, not through
                                // mainHandler.
                                client.callback?.sendMessage(it, 
                                    traceId.firstOrNull()?.toString() ?: "")
                            }
                        }
                        RtmMessageType.INFO.value -> {
                            val bot = Gson().fromJson<BaseMessage<TranslationChunk>>(json, InfoResultWrapperTypeToken().type)
                            if (typeStr == RtmMessageType.INFO.value) {
                                // onInfoUpdated is called on the delivering thread and is not
                                // posted to the main handler. A null data field makes the cast
                                // throw into the catch.
                                client.eventListener?.onInfoUpdated(bot.data as TranslationChunk)
                            }
                        }

                        RtmMessageType.BUBBLE_END.value -> {
                            run {
                                val mos = Gson().fromJson<BaseMessage<BubbleEndData>>(
                                    json,
                                    BubbleEndResultWrapperTypeToken().type
                                )
                                val bubbleData = mos.data as BubbleEndData
                                // Surrounding whitespace is trimmed, so " b1 " reaches onBubbleEnd
                                // as "b1". The trace id is passed on unchanged, without
                                // normalization.
                                val id = bubbleData.bubble_id.trim()
                                SdkDiagnosisManager.d(
                                    decryptor.decrypt(byteArrayOf(), byteArrayOf(55.toByte(), (-24).toByte(), 119.toByte(), (-20).toByte(), 86.toByte(), (-15).toByte(), (-124).toByte(), (-32).toByte())),
                                    "bubbleEndJson: bubbleId=$id traceId=${mos.trace_id}"
                                )
                                // 切到主线程回调
                                client.mainHandler.post { client.eventListener?.onBubbleEnd(id, mos.trace_id) }
                            }
                        }
                        
                        // All three bubble types share one parse and are then split by kind, not
                        // by type.
                        RtmMessageType.BUBBLE.value,
                        RtmMessageType.BUBBLE_PARTIAL.value,
                        RtmMessageType.BUBBLE_FULL.value -> {
                            val bot = Gson().fromJson<BaseMessage<TranslationChunk>>(json, BubbleResultWrapperTypeToken().type)

                            // 归一化 traceId，事件携带 traceId 时也能覆盖上下文
                            val normalizedTraceId: String? = TranslationChannel.normalizeUid(bot.trace_id)
                            (bot.data as TranslationChunk).traceId = normalizedTraceId

                            when (bot.kind) {
                                BubbleMessageType.START.kind -> {
                                    normalizedTraceId?.let { 
                                        // A start goes to callback.logEvent and an update goes to
                                        // callback.putParam, each with the id and its first
                                        // character as in the trace branch.
                                        client.callback?.logEvent(it, 
                                            normalizedTraceId.firstOrNull()?.toString() ?: "")
                                    }
                                    run {
                                        SdkDiagnosisManager.d(decryptor.decrypt(byteArrayOf(), byteArrayOf((-85).toByte(), (-49).toByte(), 78.toByte(), (-99).toByte(), 49.toByte(), (-38).toByte(), (-113).toByte(), (-89).toByte())), json)
                                        // Each start or update is also appended to DiagnosisLogger
                                        // under AnalyticsEvent.BUBBLE with the raw JSON.
                                        DiagnosisLogger.appendLog(AnalyticsEvent.BUBBLE, json)
                                    }
                                    // 切到主线程回调
                                    client.mainHandler.post { client.eventListener?.onRecognitionResult(bot.data as TranslationChunk) }
                                }

                                BubbleMessageType.UPDATE.kind -> {
                                    normalizedTraceId?.let { 
                                        client.callback?.putParam(it, 
                                            normalizedTraceId.firstOrNull()?.toString() ?: "")
                                    }
                                    run {
                                        SdkDiagnosisManager.d(decryptor.decrypt(byteArrayOf(), byteArrayOf(65.toByte(), (-83).toByte(), (-103).toByte(), 25.toByte(), (-95).toByte(), (-128).toByte(), 55.toByte(), (-57).toByte())), json)
                                        DiagnosisLogger.appendLog(AnalyticsEvent.BUBBLE, json)
                                    }
                                    // 切到主线程回调
                                    client.mainHandler.post { client.eventListener?.onTranslationResult(bot.data as TranslationChunk) }
                                }

                                else -> {
                                    // Any other kind is logged and produces no listener call.
                                    SdkDiagnosisManager.e(decryptor.decrypt(byteArrayOf(), byteArrayOf()), "kind error " +bot.kind)
                                }
                            }
                        }
                        else -> {
                            // Unknown message types are logged with the full JSON and otherwise
                            // ignored.
                            SdkDiagnosisManager.e(decryptor.decrypt(byteArrayOf((-9).toByte(), (-128).toByte(), (-109).toByte(), (-121).toByte(), 22.toByte(), (-75).toByte(), 0.toByte(), (-25).toByte()), byteArrayOf((-69).toByte(), (-23).toByte(), (-3).toByte(), (-32).toByte(), 85.toByte(), (-44).toByte(), 115.toByte(), (-109).toByte())), json)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only failures raised before posting are caught here. Exceptions thrown later inside
            // the posted listener lambdas or the launched release are not seen by this catch.
            SdkDiagnosisManager.e(decryptor.decrypt(byteArrayOf(72.toByte(), (-75).toByte(), (-110).toByte(), 122.toByte(), 77.toByte(), 15.toByte(), (-33).toByte(), 82.toByte()), byteArrayOf(4.toByte(), (-36).toByte(), (-4).toByte(), 29.toByte(), 14.toByte(), 110.toByte(), (-84).toByte(), 38.toByte())), "onStreamMessage error: $e")
        }
    }

 
    override fun onPresenceEvent(event: PresenceEvent) {
        // 不处理在线状态事件
    }
}
