/*
 * Receives engine callbacks through EngineEventListener and relays each one to the
 * SessionController passed in at construction. Every callback first writes a workflow entry
 * through SdkDiagnosisManager.logWorkflow using the controller's config.extraParams. It then does
 * one of three things: changes runtime state, hands a converted result to resultArena, or posts a
 * Result through postEvent. The forwarder holds no state of its own and reads config on every
 * callback, while listener, resultArena and rtcEngine are reached through safe calls, so a null
 * one only skips its step.
 */
package app.translation.channel

import app.diagnosis.ChannelState
import app.diagnosis.SpeakerVolume
import app.translation.channel.OnlineOneToOneEngine.Companion.toResult
import app.translation.channel.OnlineOneToOneEngine.Companion.toResultWithChoices
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import event.EngineEventListener
import io.agora.rtc2.IRtcEngineEventHandler
import model.ErrorResponse
import model.TranslationChunk

/**
 * Implements EngineEventListener by turning each callback into calls on engine; the engine
 * reference is its only property.
 */
internal class TranslationEventForwarder(
    private val engine: SessionController,
) : EngineEventListener {
    /**
     * Handles room closure in order: log, move the runtime state to STOPPING with reason
     * STOP_REQUESTED, notify the external listener with a string Result carrying three extra-data
     * entries, then call ensureMainThread.
     */
    override fun onRoomClosed() {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(69, -71, -117, 12, 78, -21, -18, 61),
                byteArrayOf(18, -10, -39, 71, 8, -89, -95, 106)
            ),
            message = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
        )
        // This runs before the listener is called, so the state update is already issued by the
        // time onEvent fires.
        engine.updateRuntimeState(
            state = TmkTranslationChannelState.STOPPING,
            reason = TmkTranslationChannelStateReason.STOP_REQUESTED,
            message = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
        )
        // Goes straight to engine.listener rather than through postEvent; if no listener is set,
        // the event is dropped while the state change above still happens.
        engine.listener?.onEvent(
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
                            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
                    )
                )
                .build()
        )
        // Runs last, after the state and listener steps; a null rtcEngine skips it.
        engine.rtcEngine?.ensureMainThread()
    }

    /**
     * Partial-result path: the chunk is converted with toResult from OnlineOneToOneEngine's
     * companion and passed to resultArena.onResult together with the controller and its config.
     */
    override fun onRecognitionResult(chunk: TranslationChunk) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-10, 110, 65, 57, -106, -78, -119, 88)
            ),
            message = "ASR channel=${chunk.channel} state=${chunk.state} locale=${chunk.locale} text=${chunk.text}"
        )
        // With no resultArena the recognition result is logged but not delivered anywhere.
        engine.resultArena?.onResult(engine, engine.config, chunk.toResult())
    }

    /**
     * Final-result path: unlike onRecognitionResult, it converts with toResultWithChoices and
     * calls resultArena.onFinalResult.
     */
    override fun onTranslationResult(chunk: TranslationChunk) {
        // Used only in the log line. It takes the text of whichever value the translations map
        // yields first, or an empty string when the map is empty or that text is null. With a
        // single entry whose text is "hola", the log shows text=hola.
        val firstTranslation = chunk.translations.values.firstOrNull()?.text.orEmpty()
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(3, -120, 122, -3, -85, 115, 63, 127)
            ),
            message = "MT channel=${chunk.channel} state=${chunk.state} src=${chunk.locale} text=$firstTranslation"
        )
        // The whole chunk is converted, so firstTranslation affects logging only and never what
        // reaches the arena.
        engine.resultArena?.onFinalResult(engine, engine.config, chunk.toResultWithChoices())
    }

    /**
     * Builds and posts a terminal event for one bubble; the result is marked isLast and carries
     * the controller's source and target language codes.
     */
    override fun onBubbleEnd(bubbleId: String, traceId: String?) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-86, 82, -42, 57, -31, 76, 126, -27),
                byteArrayOf(-3, 29, -124, 114, -89, 0, 49, -78)
            ),
            message = "BubbleEnd bubbleId=$bubbleId traceId=${traceId.orEmpty()}"
        )
        val eventName = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(),
            byteArrayOf(113, 107, -76, 78, -125, -21, 105, -65)
        )
        // Surrounding whitespace is removed first; an id that is empty after trimming, such as "
        // ", is replaced by a fixed fallback value instead.
        val resolvedBubbleId = bubbleId.trim().ifEmpty {
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-30, -53, -45, 80, -64),
                byteArrayOf(-111, -94, -73, 15, -16, 67, 57, 106)
            )
        }
        // Three entries are always put, and a fourth only when traceId is non-null and not blank,
        // so a blank traceId is left out rather than sent.
        val extraData = buildMap {
            put(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(90, -70, 118, -6, -109, -104, -85, -4)),
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(48, 122, -36, 13, 96, -89, 78, -51))
            )
            put(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-64, -33, -85, -28, 64, 57, -15, 26)),
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-120, 67, -17, -63, 120, -113, 21, 125))
            )
            put(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-125, -21, -66, 104, -82, 93, -111, 102)),
                resolvedBubbleId
            )
            // The isNullOrBlank contract lets the compiler treat traceId as a non-null String
            // inside this branch, which is why it can be put without a null check.
            if (!traceId.isNullOrBlank()) {
                put(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-9, -35, 45, -47, -82, -39, -37, 3)),
                    traceId
                )
            }
        }
        // The resolved id is set as both sessionId and bubbleId, so both fields of the posted
        // result hold the same value.
        engine.postEvent(
            event = eventName,
            result = Result.Builder<String>()
                .setSessionId(resolvedBubbleId)
                .setBubbleId(resolvedBubbleId)
                .setData(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-10, -40, 96, -2, 31, 31, 1, -64))
                )
                .setSrcCode(engine.config.sourceLang)
                .setDstCode(engine.config.targetLang)
                .setIsLast(true)
                .setExtraData(extraData)
                .build()
        )
    }

    /**
     * Logs at level 'E', maps error.code to a channel-state reason, marks the channel FAILED with
     * that reason, and then reports the error to the controller and to the external listener.
     */
    override fun onError(error: ErrorResponse) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(51, 95, -114, -107, 113, -28, -40, -88)
            ),
            message = "agora onError code=${error.code} message=${error.message}",
            level = 'E'
        )

        // Four codes map one-to-one to a reason. RTC_OPERATION_FAILED is split by a substring test
        // on the message, and every other code falls back to ENGINE_ERROR. INVALID_STATE and the
        // matching RTC case both end as SERVICE_REJECTED.
        val stateReason = when (error.code) {
            ErrorCodes.INVALID_STATE -> TmkTranslationChannelStateReason.SERVICE_REJECTED
            ErrorCodes.SESSION_EXPIRED -> TmkTranslationChannelStateReason.SESSION_EXPIRED
            ErrorCodes.INVALID_CONFIGURATION -> TmkTranslationChannelStateReason.INVALID_CONFIGURATION
            ErrorCodes.NETWORK_UNAVAILABLE -> TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE
            // If the message contains the fixed marker in any letter case, the failure becomes
            // SERVICE_REJECTED; every other RTC failure becomes MESSAGE_CHANNEL_FAILURE.
            ErrorCodes.RTC_OPERATION_FAILED -> {
                when {
                    error.message.contains(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(
                                117, 30, 35, 109, 83, 58, 96, 92, 103, 14, 53, 114, 85,
                                121, 112, 21, 98, 91, 62, 125, 92, 53, 108, 18, 99
                            ),
                            byteArrayOf(6, 123, 81, 27, 58, 89, 5, 124)
                        ),
                        ignoreCase = true
                    ) -> TmkTranslationChannelStateReason.SERVICE_REJECTED

                    else -> TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE
                }
            }

            else -> TmkTranslationChannelStateReason.ENGINE_ERROR
        }

        // Only INVALID_CONFIGURATION is reported as unrecoverable. For example,
        // NETWORK_UNAVAILABLE gives recoverable = true, and INVALID_CONFIGURATION gives false.
        engine.updateRuntimeState(
            state = TmkTranslationChannelState.FAILED,
            reason = stateReason,
            errorCode = error.code,
            message = error.message,
            recoverable = stateReason != TmkTranslationChannelStateReason.INVALID_CONFIGURATION
        )
        // The controller is notified before the external listener, and both get the raw code and
        // message; a null listener skips only the second call.
        engine.notifyError(error.code, error.message)
        engine.listener?.onError(error.code, error.message)
    }

    /**
     * Logs and then calls notifySuccess; no runtime state is changed and no event is posted.
     */
    override fun onSuccess() {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(44, 92, 111, 30, -118, 118, 25, -101),
                byteArrayOf(123, 19, 61, 85, -52, 58, 86, -52)
            ),
            message = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
        )
        engine.notifySuccess()
    }

    /**
     * Posts a network-quality event through engine.buildResult with the reporting uid; uid,
     * txQuality and rxQuality go into extraData unchanged.
     */
    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(54, -76, 90, 69, 102, 21, 28),
                byteArrayOf(120, -15, 14, 18, 41, 71, 87, 28)
            ),
            message = "onNetworkQuality uid=$uid txQuality=$txQuality rxQuality=$rxQuality"
        )
        engine.postEvent(
            event = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    82, 34, 112, -82, 42, -60, 9, 28, 88, 56, 107,
                    -88, 54, -54, 9, 3, 72, 45, 112, -82, 48, -40
                ),
                byteArrayOf(61, 76, 28, -57, 68, -95, 86, 114)
            ),
            result = engine.buildResult(
                uid = uid,
                data = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                extraData = mapOf(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to uid,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to txQuality,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to rxQuality
                )
            )
        )
    }

    /**
     * The full channelState is logged through its toString, but only the two packet-loss rates are
     * forwarded. The uid is passed as 0.
     */
    override fun onChannelChanged(channelState: ChannelState) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            message = channelState.toString()
        )
        engine.postEvent(
            event = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            result = engine.buildResult(
                uid = 0,
                data = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                extraData = mapOf(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to channelState.txPacketLossRate,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to channelState.rxPacketLossRate
                )
            )
        )
    }

    /**
     * stats is nullable, and the event is posted either way: uid and audioLossRate each default to
     * 0. A null stats therefore posts uid 0 with loss rate 0.
     */
    override fun onRemoteStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-87, 95, -112, 63, 3, -28, -36),
                byteArrayOf(-25, 26, -60, 104, 76, -74, -105, -12)
            ),
            message = "onRemoteAudioStats $stats"
        )
        val uid = stats?.uid ?: 0
        engine.postEvent(
            event = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    50, -79, -60, 2, 51, 86, 68, 82, 56, -78, -57, 31, 56,
                    108, 122, 85, 57, -74, -57, 52, 46, 71, 122, 84, 46
                ),
                byteArrayOf(93, -33, -88, 107, 93, 51, 27, 32)
            ),
            result = engine.buildResult(
                uid = uid,
                data = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-6, -84, -10, 27, 1, -31, 38, -13)),
                extraData = mapOf(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(66, -22, -4, -57, -82, -88, -77, -6)) to
                        uid,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-107, 83, -125, 11, 121, -59, 40, -20)) to
                        (stats?.audioLossRate ?: 0)
                )
            )
        )
    }

    /**
     * Uses the same null handling as onRemoteStats, but forwards only txPacketLossRate and always
     * passes uid 0.
     */
    override fun onLocalStats(stats: IRtcEngineEventHandler.LocalAudioStats?) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-30, 17, -109, 34, -40, -68, 65),
                byteArrayOf(-84, 84, -57, 117, -105, -18, 10, 91)
            ),
            message = "onLocalAudioStats $stats"
        )
        engine.postEvent(
            event = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    77, -128, -20, 59, -87, 108, -28, -122, 77, -115, -31, 62,
                    -104, 104, -50, -114, 75, -127, -33, 33, -77, 104, -49, -103
                ),
                byteArrayOf(34, -18, -128, 82, -57, 9, -69, -22)
            ),
            result = engine.buildResult(
                uid = 0,
                data = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-126, -67, 58, -1, -52, 101, -55, -103, -118, -69, 54, -63, -45, 78, -55, -104, -99),
                    byteArrayOf(-18, -46, 89, -98, -96, 58, -88, -20)
                ),
                extraData = mapOf(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-97, 69, 69, 108, -48, -39, 3, 20, -115, 67, 126, 119, -34, -14, 10),
                        byteArrayOf(-2, 48, 33, 5, -65, -122, 111, 123)
                    ) to (stats?.txPacketLossRate ?: 0)
                )
            )
        )
    }

    /**
     * The log level is 'E' only when expectedServiceUid is true and 'I' otherwise; the posted
     * event carries uid, reason and the flag exactly as received.
     */
    override fun onUserStateChanged(uid: Int, reason: Int, expectedServiceUid: Boolean) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-107, -40, 27, -92, -88, 100, -115),
                byteArrayOf(-37, -99, 79, -13, -25, 54, -58, 1)
            ),
            message = "onRemoteUserOffline uid=$uid reason=$reason expectedServiceUid=$expectedServiceUid",
            level = if (expectedServiceUid) 'E' else 'I'
        )
        engine.postEvent(
            event = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -90, -73, -115, 42, 28, -110, 108, 127, -84, -76, -114, 55, 23,
                    -88, 70, 126, -84, -85, -66, 44, 20, -111, 95, 100, -89, -68
                ),
                byteArrayOf(-55, -39, -31, 67, 114, -9, 51, 13)
            ),
            result = engine.buildResult(
                uid = uid,
                data = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                extraData = mapOf(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to uid,
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()) to reason,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -83, 24, 88, 88, -4, -38, 96, 3, -80, 14, 99, 98,
                            -9, -49, 119, 22, -83, 8, 98, 98, -15, -61, 97
                        ),
                        byteArrayOf(-60, 107, 7, 61, -124, -86, 5, 96)
                    ) to expectedServiceUid
                )
            )
        )
    }

    /**
     * Only logs the speaker count and total volume. Neither the list entries nor any event is
     * forwarded, so nothing downstream sees volume updates.
     */
    override fun onListUpdated(list: ArrayList<SpeakerVolume>, totalVolume: Int) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-48, -30, -120, -18, 22, 59, -90, 45)
            ),
            message = "onAudioVolumeIndication speakers=${list.size} totalVolume=$totalVolume"
        )
    }

    /**
     * toEventResult needs the controller as its receiver scope, which with(engine) supplies; the
     * converted chunk is then posted as an event.
     */
    override fun onInfoUpdated(chunk: TranslationChunk) {
        SdkDiagnosisManager.logWorkflow(
            extraParams = engine.config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            message = "agora onHighlightMessage ${chunk.text}"
        )
        engine.postEvent(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), with(engine) { chunk.toEventResult() })
    }
}
