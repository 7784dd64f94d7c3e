/*
 * Relays callbacks from the real-time engine to one OnlineChannelEngine. Every callback first
 * writes a workflow entry through SdkDiagnosisManager, tagged with the channel config's
 * extraParams. Speech recognition chunks go to the result arena as interim results, and
 * translation chunks go to it as final results. Errors are mapped to a FAILED runtime state with a
 * reason, and closing the room moves the channel to STOPPING. Network, packet-loss, audio and
 * user-state statistics are wrapped by buildEventResult and sent out through postResult. The
 * bridge keeps no state of its own, so every read and write goes through the shared channel
 * reference.
 */
package app.translation.channel

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import event.EngineEventListener
import io.agora.rtc2.IRtcEngineEventHandler.LocalAudioStats
import io.agora.rtc2.IRtcEngineEventHandler.RemoteAudioStats
import app.diagnosis.ChannelState
import app.diagnosis.SpeakerVolume
import model.ErrorResponse
import model.TranslationChunk

/**
 * Holds only the channel it reports to, so one bridge instance belongs to exactly one engine.
 */
internal class ChannelEventBridge(private val channel: OnlineChannelEngine) : EngineEventListener {

    override fun onRoomClosed() {
        // The workflow entry is written before any state changes, so the log still records the
        // close if a later step throws.
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(97, -35, -1, 28, -38, 85, 5, -100),
                byteArrayOf(54, -110, -83, 87, -100, 25, 74, -53),
            ),
            message = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
        )
        // The runtime state is set before the listener is notified, so the state is already
        // STOPPING when the event is delivered.
        channel.updateRuntimeState(
            state = TmkTranslationChannelState.STOPPING,
            reason = TmkTranslationChannelStateReason.STOP_REQUESTED,
            message = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
        )
        // The safe call means that when no listener is attached, the close event is not delivered
        // at all, while the state change above still happens.
        channel.listener?.onEvent(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            Result.Builder<String>()
                .setData(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
                .setExtraData(
                    mapOf(
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to
                            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to
                            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to
                            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                    ),
                )
                .build(),
        )
        // This runs last and only when an audio session exists; a null session skips it without
        // error.
        channel.audioSession?.ensureMainThread()
    }

    /**
     * Recognition output is treated as an interim result: it goes through the instance method
     * buildResultFromPayload and then to onResult, not onFinalResult.
     */
    override fun onRecognitionResult(payload: TranslationChunk) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-85, -49, 103, 73, 59, -75, -41, -2),
            ),
            message = "ASR state=${payload.state} locale=${payload.locale} text=${payload.text}",
        )
        // With no result arena set, the chunk is logged but otherwise dropped.
        channel.resultArena?.onResult(channel, channel.config, channel.buildResultFromPayload(payload))
    }

    override fun onTranslationResult(payload: TranslationChunk) {
        // Takes the text of the first translation in the map's iteration order, for the log line
        // only. For example, a single entry with text "hola" gives "hola", and an empty map or a
        // null text gives "".
        val text = payload.translations.values.firstOrNull()?.text.orEmpty()
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(8, -32, -118, 40, 118, 83, 109, 50),
            ),
            message = "MT state=${payload.state} src=${payload.locale} text=$text",
        )
        // The whole payload, not just the first text, is turned into a result by the companion
        // builder buildResultWithLanguages and handed over as a final result.
        channel.resultArena?.onFinalResult(channel, channel.config, OnlineChannelEngine.buildResultWithLanguages(payload))
    }

    /**
     * Marks the end of one bubble by posting a closing result whose isLast flag is true.
     */
    override fun onBubbleEnd(messageId: String, pluginName: String?) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(97, 21, -63, 83, 40, 12, 59, 86),
                byteArrayOf(54, 90, -109, 24, 110, 64, 116, 1),
            ),
            message = "BubbleEnd bubbleId=$messageId traceId=${pluginName.orEmpty()}",
        )
        // The id is trimmed before the empty check. " abc " becomes "abc", while "   " trims to ""
        // and takes the fallback string, so sid is never the raw whitespace.
        val sid = messageId.trim().ifEmpty {
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-45, 3, -25, 47, 5),
                byteArrayOf(-96, 106, -125, 112, 53, -93, 113, 92),
            )
        }
        // A mutable linkedMapOf keeps the entries in insertion order and lets the optional plugin
        // entry be added afterwards. The nullable value type matches what setExtraData is given.
        val extra = linkedMapOf<String, String?>(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-21, 13, -41, -106, 53, -113, -62, -57),
            ) to StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(92, -128, 90, -108, -2, 41, 33, 80),
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(123, -39, -69, -112, 28, 27, -78, 117),
            ) to StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-73, 1, -113, -120, 117, -111, 0, 102),
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-114, 102, 82, 33, -127, 82, -16, 68),
            ) to sid,
        )
        // The plugin name is added only when it is non-null and not blank. The log line above uses
        // pluginName.orEmpty(), so a blank name still shows up there but never in the extra data.
        pluginName?.takeIf { it.isNotBlank() }?.let {
            extra[
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(44, -111, 95, -85, 32, -62, -69, -8),
                )
            ] = it
        }

        // The same sid is used as both the session id and the bubble id. Source and target codes
        // come from the channel config, not from any payload.
        channel.postResult(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(11, -105, 36, 82, -99, -27, -30, 103),
            ),
            Result.Builder<String>()
                .setSessionId(sid)
                .setBubbleId(sid)
                .setData(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(-47, 5, 35, 19, 92, -123, -110, 57),
                    ),
                )
                .setSrcCode(channel.config.sourceLang)
                .setDstCode(channel.config.targetLang)
                .setIsLast(true)
                .setExtraData(extra)
                .build(),
        )
    }

    /**
     * Logged at level 'E', unlike most callbacks, which use the default level.
     */
    override fun onError(error: ErrorResponse) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(58, -82, -34, 5, -71, -93, -51, -83),
            ),
            message = "agora onError code=${error.code} message=${error.message}",
            level = 'E',
        )
        // Each known error code is mapped to a state reason, and any code not listed falls through
        // to ENGINE_ERROR. Note that INVALID_STATE is reported as SERVICE_REJECTED.
        val reason = when (error.code) {
            ErrorCodes.INVALID_CONFIGURATION -> TmkTranslationChannelStateReason.INVALID_CONFIGURATION
            ErrorCodes.NETWORK_UNAVAILABLE -> TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE
            ErrorCodes.SESSION_EXPIRED -> TmkTranslationChannelStateReason.SESSION_EXPIRED
            ErrorCodes.INVALID_STATE -> TmkTranslationChannelStateReason.SERVICE_REJECTED
            // An RTC_OPERATION_FAILED error is split by its message text. If the message contains
            // the decrypted phrase, ignoring case, the reason is SERVICE_REJECTED; otherwise it is
            // MESSAGE_CHANNEL_FAILURE.
            ErrorCodes.RTC_OPERATION_FAILED -> if (
                error.message.contains(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            1, 61, 13, -98, 26, 25, -15, 61, 19, 45, 27, -127, 28, 90, -31, 116,
                            22, 120, 16, -114, 21, 22, -3, 115, 23,
                        ),
                        byteArrayOf(114, 88, 127, -24, 115, 122, -108, 29),
                    ),
                    ignoreCase = true,
                )
            ) {
                TmkTranslationChannelStateReason.SERVICE_REJECTED
            } else {
                TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE
            }

            else -> TmkTranslationChannelStateReason.ENGINE_ERROR
        }
        // Only INVALID_CONFIGURATION is marked unrecoverable. NETWORK_UNAVAILABLE, for example,
        // gives FAILED with recoverable = true.
        channel.updateRuntimeState(
            state = TmkTranslationChannelState.FAILED,
            reason = reason,
            errorCode = error.code,
            message = error.message,
            recoverable = reason != TmkTranslationChannelStateReason.INVALID_CONFIGURATION,
        )
        // The channel's own notifyError always runs. The listener gets the same code and message
        // only when it is non-null.
        channel.notifyError(error.code, error.message)
        channel.listener?.onError(error.code, error.message)
    }

    /**
     * Logs the success and then lets the channel handle it through notifySuccess; nothing is
     * posted here.
     */
    override fun onSuccess() {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(21, 21, 66, -109, 16, -105, -111, 23),
                byteArrayOf(66, 90, 16, -40, 86, -37, -34, 64),
            ),
            message = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
        )
        channel.notifySuccess()
    }

    /**
     * The uid and the transmit and receive quality values are passed on as the raw integers the
     * engine reports, with no mapping or range check.
     */
    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(29, 20, 36, 116, 100, 45, -3),
                byteArrayOf(83, 81, 112, 35, 43, 127, -74, -43),
            ),
            message = "onNetworkQuality uid=$uid txQuality=$txQuality rxQuality=$rxQuality",
        )
        // The per-user uid is passed both as the event's uid and as an entry in its extra map.
        channel.postResult(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -62, 40, 13, 81, -82, -34, -69, -43, -56, 50, 22, 87, -78, -48, -69, -54,
                    -40, 39, 13, 81, -76, -62,
                ),
                byteArrayOf(-83, 70, 97, 56, -64, -69, -28, -69),
            ),
            channel.buildEventResult(
                uid = uid,
                data = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                extra = mapOf(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to uid,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to txQuality,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to rxQuality,
                ),
            ),
        )
    }

    /**
     * The whole ChannelState is logged with toString(). Only the two packet-loss rates are
     * forwarded.
     */
    override fun onChannelChanged(info: ChannelState) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            message = info.toString(),
        )
        // The uid is 0 because these figures belong to the channel rather than to one user.
        channel.postResult(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            channel.buildEventResult(
                uid = 0,
                data = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                extra = mapOf(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to info.txPacketLossRate,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to info.rxPacketLossRate,
                ),
            ),
        )
    }

    /**
     * The stats object can be null, and an event is still posted in that case.
     */
    override fun onRemoteStats(remoteAudioStats: RemoteAudioStats?) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(48, -116, 20, 12, 86, -75, -14),
                byteArrayOf(126, -55, 64, 91, 25, -25, -71, -55),
            ),
            message = "onRemoteAudioStats $remoteAudioStats",
        )
        // When the stats are null, the uid falls back to 0 and the loss rate below falls back to
        // 0, so receivers get zeros rather than a skipped event.
        val uid = remoteAudioStats?.uid ?: 0
        channel.postResult(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    37, 125, 13, -63, -113, -96, -74, 91, 47, 126, 14, -36, -124, -102, -120, 92,
                    46, 122, 14, -9, -110, -79, -120, 93, 57,
                ),
                byteArrayOf(74, 19, 97, -88, -31, -59, -23, 41),
            ),
            channel.buildEventResult(
                uid = uid,
                data = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(73, 55, -123, 117, -35, -5, 27, 78),
                ),
                extra = mapOf(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(-93, -67, 6, 85, -70, -45, 84, -115),
                    ) to uid,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(-24, -125, -84, 76, 58, -90, -57, 54),
                    ) to (remoteAudioStats?.audioLossRate ?: 0),
                ),
            ),
        )
    }

    /**
     * Local stats are posted with uid 0. A null stats object gives a transmit packet-loss rate of
     * 0.
     */
    override fun onLocalStats(localAudioStats: LocalAudioStats?) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-35, -123, 74, 42, -100, 107, -8),
                byteArrayOf(-109, -64, 30, 125, -45, 57, -77, 29),
            ),
            message = "onLocalAudioStats $localAudioStats",
        )
        channel.postResult(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -122, -53, -74, 63, -91, -48, 82, 54, -122, -58, -69, 58, -108, -44, 120, 62,
                    -128, -54, -123, 37, -65, -44, 121, 41,
                ),
                byteArrayOf(-23, -91, -38, 86, -53, -75, 13, 90),
            ),
            channel.buildEventResult(
                uid = 0,
                data = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(23, 111, 26, 24, -48, -66, 20, -48, 31, 105, 22, 38, -49, -107, 20, -47, 8),
                    byteArrayOf(123, 0, 121, 121, -68, -31, 117, -91),
                ),
                extra = mapOf(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(85, 55, 23, -127, -118, -69, 80, 7, 71, 49, 44, -102, -124, -112, 89),
                        byteArrayOf(52, 66, 115, -24, -27, -28, 60, 104),
                    ) to (localAudioStats?.txPacketLossRate ?: 0),
                ),
            ),
        )
    }

    /**
     * The log level is raised to 'E' only when targetServiceOffline is true; otherwise it is 'I'.
     * The event itself is posted either way.
     */
    override fun onUserStateChanged(uid: Int, reason: Int, targetServiceOffline: Boolean) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-101, 99, 8, 30, -61, -81, -127),
                byteArrayOf(-43, 38, 92, 73, -116, -3, -54, -52),
            ),
            message = "onRemoteUserOffline uid=$uid reason=$reason expectedServiceUid=$targetServiceOffline",
            level = if (targetServiceOffline) 'E' else 'I',
        )
        // The engine's reason code and the targetServiceOffline flag are forwarded unchanged, so
        // receivers can tell a service drop apart from an ordinary user leaving.
        channel.postResult(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    103, -118, -123, -33, -54, -10, 61, -53, 109, -119, -122, -62, -63, -52, 23, -54,
                    109, -106, -74, -39, -62, -11, 14, -48, 102, -127,
                ),
                byteArrayOf(8, -28, -23, -74, -92, -109, 98, -71),
            ),
            channel.buildEventResult(
                uid = uid,
                data = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                extra = mapOf(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to uid,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to reason,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            93, -44, -82, -101, -39, -96, 125, 71, 64, -62, -107, -95, -46, -75, 106, 82,
                            93, -60, -108, -95, -44, -71, 124,
                        ),
                        byteArrayOf(52, -89, -15, -2, -95, -48, 24, 36),
                    ) to targetServiceOffline,
                ),
            ),
        )
    }

    /**
     * Volume indications are only logged, as a speaker count and the total volume. Nothing is
     * forwarded to the channel or the listener.
     */
    override fun onListUpdated(speakers: ArrayList<SpeakerVolume>, totalRemoteVolume: Int) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-68, 26, 89, 35, -5, 97, -67, -81),
            ),
            message = "onAudioVolumeIndication speakers=${speakers.size} totalVolume=$totalRemoteVolume",
        )
    }

    /**
     * Logs the payload text and posts a bubble result built by the channel's buildBubbleResult
     * from the same payload.
     */
    override fun onInfoUpdated(payload: TranslationChunk) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = channel.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            message = "agora onHighlightMessage ${payload.text}",
        )
        channel.postResult(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            channel.buildBubbleResult(payload),
        )
    }
}
