/*
 * Receives RTC engine callbacks and turns them into updates on the AudioModeConfig passed in as
 * channel. These updates are stage markers, channel-state notifications with a reason and an
 * optional sub-reason code, and failure reports. Stats, volume, user and error events are passed
 * on to channel.eventListener. The join callback and the CONNECTED state both complete
 * channel.joinDeferred, and both read channel.isReady first to decide whether this is a first
 * connect or a reconnect. Connection-state callbacks are acted on only while channel.sessionId
 * matches AudioModeConfig.activeSessionId. Every handler calls the superclass first and records
 * diagnostics through SdkDiagnosisManager.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import com.tencent.mmkv.MMKV
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo
import io.agora.rtc2.IRtcEngineEventHandler.LocalAudioStats
import io.agora.rtc2.IRtcEngineEventHandler.RemoteAudioStats
import io.agora.rtc2.IRtcEngineEventHandler.RtcStats
import io.agora.rtc2.RtcEngine
import app.diagnosis.ChannelState
import app.diagnosis.SpeakerVolume
import app.log.VolumeFormatter
import channel.ErrorCategory
import model.ErrorResponse

/**
 * Keeps no state of its own: every decision reads or updates the single channel given to the
 * constructor.
 */
class RtcEventListener(private val channel: AudioModeConfig) : IRtcEngineEventHandler() {

    override fun onJoinChannelSuccess(channelName: String?, uid: Int, elapsed: Int) {
        super.onJoinChannelSuccess(channelName, uid, elapsed)
        // isReady is read once, before setStage and notifyState run, so both branches below act on
        // the same value even if those calls change it. A channel that was already ready is
        // treated as rejoining and reported as RUNNING.
        val wasReady = channel.isReady
        if (wasReady) {
            channel.setStage(LogCategory.RECONNECTED, "rtc rejoin success channel=$channelName uid=$uid")
        } else {
            channel.setStage(LogCategory.CONNECTED, "channel=$channelName uid=$uid")
        }
        // A null channel name reaches setError as an empty string.
        channel.setError(channelName.orEmpty())
        if (wasReady) {
            channel.notifyState(
                state = TmkTranslationChannelState.RUNNING,
                reason = TmkTranslationChannelStateReason.STARTED,
                subReason = null,
                description = "rtc rejoin success channel=$channelName uid=$uid",
                recoverable = true
            )
        } else {
            // A first join reports STARTING with RTC_CONNECTED, not RUNNING; this listener reports
            // RUNNING only when the channel was already ready.
            channel.notifyState(
                state = TmkTranslationChannelState.STARTING,
                reason = TmkTranslationChannelStateReason.RTC_CONNECTED,
                subReason = null,
                description = "rtc join success channel=$channelName uid=$uid",
                recoverable = true
            )
        }
        // joinDeferred is completed once; a later rejoin or CONNECTED callback finds it completed
        // and leaves it as is.
        if (!channel.joinDeferred.isCompleted) channel.joinDeferred.complete(Unit)
        // The first argument is produced by StringFogHelper decryption on every call; the second
        // is the readable message.
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(120, -4, 48, -63, 92, 36, -118, -83),
                byteArrayOf(52, -107, 94, -90, 31, 69, -7, -39)
            ),
            "onJoinChannelSuccess channel:$channelName uid:$uid"
        )
    }

    /**
     * States map as follows. CONNECTING and CONNECTED mirror the join path. RECONNECTING and an
     * unexpected DISCONNECTED both report RECONNECTING. FAILED reports a failure. A DISCONNECTED
     * after close or stop reports STOPPED. Any other state is only logged.
     */
    override fun onConnectionStateChanged(state: Int, reason: Int) {
        super.onConnectionStateChanged(state, reason)
        // Callbacks of an engine whose session is no longer the active one are ignored
        val isActiveSession = synchronized(AudioModeConfig.sessionLock) {
            // The comparison runs under sessionLock, so it is ordered with any code that changes
            // activeSessionId while holding the same lock.
            AudioModeConfig.activeSessionId == channel.sessionId
        }
        if (!isActiveSession) {
            SdkDiagnosisManager.d(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-37, 91, -100, 63, 111, -99, -10, 113),
                    byteArrayOf(-105, 50, -14, 88, 44, -4, -123, 5)
                ),
                "ignore rtc state from inactive session state=$state reason=$reason"
            )
            // Returning here means a callback from another session can neither mark the channel,
            // complete joinDeferred nor report a failure; it leaves only the log line above.
            return
        }
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-108, 18, -52, -27, 31, -78, -38, -55),
                byteArrayOf(-40, 123, -94, -126, 92, -45, -87, -67)
            ),
            "onConnectionStateChanged state=$state reason=$reason"
        )
        when (state) {
            // The engine reason appears only in the description here; the state and reason are
            // always STARTING and RTC_CONNECTING.
            Constants.CONNECTION_STATE_CONNECTING -> {
                channel.markConnecting()
                channel.notifyState(
                    state = TmkTranslationChannelState.STARTING,
                    reason = TmkTranslationChannelStateReason.RTC_CONNECTING,
                    subReason = null,
                    description = "rtc connecting reason=$reason",
                    recoverable = true
                )
            }
            Constants.CONNECTION_STATE_CONNECTED -> {
                val wasReady = channel.isReady
                if (wasReady) {
                    channel.setStage(LogCategory.RECONNECTED, "rtc reconnected reason=$reason")
                } else {
                    channel.setStage(LogCategory.CONNECTED, "reason=$reason")
                }
                // This callback carries no channel name, so the name passed to setError comes from
                // AudioModeConfig.currentChannelName instead.
                channel.setError(AudioModeConfig.currentChannelName)
                if (wasReady) {
                    channel.notifyState(
                        state = TmkTranslationChannelState.RUNNING,
                        reason = TmkTranslationChannelStateReason.STARTED,
                        subReason = null,
                        description = "rtc reconnected reason=$reason",
                        recoverable = true
                    )
                } else {
                    channel.notifyState(
                        state = TmkTranslationChannelState.STARTING,
                        reason = TmkTranslationChannelStateReason.RTC_CONNECTED,
                        subReason = null,
                        description = "rtc connected reason=$reason",
                        recoverable = true
                    )
                }
                // Whichever of this branch and onJoinChannelSuccess runs first completes
                // joinDeferred, so a waiter is released by either signal.
                if (!channel.joinDeferred.isCompleted) channel.joinDeferred.complete(Unit)
            }
            Constants.CONNECTION_STATE_RECONNECTING -> {
                channel.markReconnecting()
                // Only reasons 14 and 16 get their own state reasons. Every other value, including
                // unknown ones, falls back to RTC_INTERRUPTED, and recoverable stays true.
                channel.notifyState(
                    state = TmkTranslationChannelState.RECONNECTING,
                    reason = when (reason) {
                        14 -> TmkTranslationChannelStateReason.RTC_KEEP_ALIVE_TIMEOUT
                        16 -> TmkTranslationChannelStateReason.RTC_LOST
                        else -> TmkTranslationChannelStateReason.RTC_INTERRUPTED
                    },
                    subReason = when (reason) {
                        // The sub-reason table groups engine reasons into codes. For example,
                        // reason 4 gives 2003004, reason 16 gives 2001107 and reason 5 gives null.
                        // The same table is repeated in the FAILED and DISCONNECTED branches, so a
                        // change here must be made there as well.
                        2, 14, 16 -> ErrorCodes.NETWORK_UNAVAILABLE
                        3, 4, 10 -> ErrorCodes.RTC_OPERATION_FAILED
                        6, 7 -> ErrorCodes.INVALID_CONFIGURATION
                        8, 9 -> ErrorCodes.SESSION_EXPIRED
                        else -> null
                    },
                    description = "rtc reconnecting reason=$reason",
                    recoverable = true
                )
            }
            Constants.CONNECTION_STATE_FAILED -> {
                // Publish state is reset before the failure is reported. The reason and sub-reason
                // are then chosen from the same engine reason. For example, reason 8 yields
                // SESSION_EXPIRED with 2001111, while reason 2 yields ENGINE_ERROR with 2001107.
                channel.resetPublishState()
                channel.notifyFailure(
                    when (reason) {
                        3 -> TmkTranslationChannelStateReason.BANNED_BY_SERVER
                        4, 10 -> TmkTranslationChannelStateReason.SERVICE_REJECTED
                        6, 7 -> TmkTranslationChannelStateReason.INVALID_CONFIGURATION
                        8, 9 -> TmkTranslationChannelStateReason.SESSION_EXPIRED
                        else -> TmkTranslationChannelStateReason.ENGINE_ERROR
                    },
                    when (reason) {
                        2, 14, 16 -> ErrorCodes.NETWORK_UNAVAILABLE
                        3, 4, 10 -> ErrorCodes.RTC_OPERATION_FAILED
                        6, 7 -> ErrorCodes.INVALID_CONFIGURATION
                        8, 9 -> ErrorCodes.SESSION_EXPIRED
                        else -> null
                    },
                    "rtc failed reason=$reason"
                )
            }
            Constants.CONNECTION_STATE_DISCONNECTED -> {
                // A disconnect is treated as final only when the channel was closed or stopped.
                // Otherwise it is handled like RECONNECTING, using the same reason and sub-reason
                // tables.
                if (channel.closed || channel.stopped) {
                    channel.markStopped()
                    channel.notifyState(
                        state = TmkTranslationChannelState.STOPPED,
                        reason = TmkTranslationChannelStateReason.STOPPED,
                        subReason = null,
                        description = "rtc disconnected reason=$reason",
                        recoverable = true
                    )
                } else {
                    channel.markReconnecting()
                    channel.notifyState(
                        state = TmkTranslationChannelState.RECONNECTING,
                        reason = when (reason) {
                            14 -> TmkTranslationChannelStateReason.RTC_KEEP_ALIVE_TIMEOUT
                            16 -> TmkTranslationChannelStateReason.RTC_LOST
                            else -> TmkTranslationChannelStateReason.RTC_INTERRUPTED
                        },
                        subReason = when (reason) {
                            2, 14, 16 -> ErrorCodes.NETWORK_UNAVAILABLE
                            3, 4, 10 -> ErrorCodes.RTC_OPERATION_FAILED
                            6, 7 -> ErrorCodes.INVALID_CONFIGURATION
                            8, 9 -> ErrorCodes.SESSION_EXPIRED
                            else -> null
                        },
                        description = "rtc disconnected, waiting reconnect reason=$reason",
                        recoverable = true
                    )
                }
            }
        }
    }

    override fun onAudioMetadataReceived(uid: Int, data: ByteArray?) {
        super.onAudioMetadataReceived(uid, data)
        // When formatBytes returns null, the handler ends with nothing logged or forwarded.
        val content = channel.formatBytes(data) ?: return
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-74, -56, 115, 9, -50, -94, 42, 109),
                byteArrayOf(-6, -95, 29, 110, -115, -61, 89, 25)
            ),
            "onAudioMetadataReceived success $content and size ${data?.size}"
        )
        // Passes the formatted content together with its first element converted by toString, or
        // an empty string when content is empty. Nothing happens when no callback is set.
        channel.callback?.removeParam(content, content.firstOrNull()?.toString().orEmpty())
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        super.onUserOffline(uid, reason)
        // The flag is true only for uids listed in channel.expectedServiceUids; the listener is
        // told about every uid either way.
        val expectedServiceUid = channel.expectedServiceUids.contains(uid)
        channel.eventListener?.onUserStateChanged(uid, reason, expectedServiceUid)
        // A service uid that leaves by quitting is accepted silently. Any other offline reason for
        // a service uid reports FAILED with SERVICE_REJECTED and sub-reason 2003004, and also
        // sends an ErrorResponse. Uids outside expectedServiceUids never reach this branch.
        if (reason != Constants.USER_OFFLINE_QUIT && expectedServiceUid) {
            channel.notifyState(
                state = TmkTranslationChannelState.FAILED,
                reason = TmkTranslationChannelStateReason.SERVICE_REJECTED,
                subReason = ErrorCodes.RTC_OPERATION_FAILED,
                description = "service audio uid offline uid:$uid reason:$reason",
                recoverable = true
            )
            channel.eventListener?.onError(ErrorResponse(
                ErrorCategory.ServiceErrorCategory.code,
                "service audio uid offline uid:$uid reason:$reason"
            ))
        }
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(52, -75, -35, -61, 77, 8, 54, 47),
                byteArrayOf(120, -36, -77, -92, 14, 105, 69, 91)
            ),
            "onUserOffline uid:$uid reason:$reason expectedServiceUid=$expectedServiceUid"
        )
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        super.onUserJoined(uid, elapsed)
        // Joins by other users are only logged; they do not change channel state.
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-42, 17, -73, -111, -50, -4, -56, 34),
                byteArrayOf(-102, 120, -39, -10, -115, -99, -69, 86)
            ),
            "onUserJoined uid:$uid"
        )
    }

    /**
     * 当前网络质量
     */
    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        super.onNetworkQuality(uid, txQuality, rxQuality)
        // txQuality and rxQuality are forwarded unchanged to onNetworkQuality before the log line
        // is written.
        channel.eventListener?.onNetworkQuality(uid, txQuality, rxQuality)
        val logText = "[onNetworkQuality] uid: $uid txQuality: $txQuality rxQuality: $rxQuality"
        SdkDiagnosisManager.logLingCastNetwork(logText)
    }

    override fun onRemoteAudioStats(stats: RemoteAudioStats?) {
        super.onRemoteAudioStats(stats)
        val logContent = "remoteAudioStats audioLossRate:${stats?.audioLossRate} "
        SdkDiagnosisManager.logLingCastNetwork(logContent)
        // A null stats object counts as a loss rate of 0, so it lands in the lowest bucket.
        val audioLossRate = stats?.audioLossRate ?: 0
        // Each loss-rate level has a persisted counter key and a label for the log
        val (costCountKey, lossLevel) = when {
            // The buckets are 0..5, 6..10, 11..15, 16..25 and above 25. For example, a loss rate
            // of 12 picks the third pair. Only a negative rate reaches the else branch.
            audioLossRate in 0..5 ->
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(26, 126, -52, -35, -113, -49, 46, 65, 13, 115, -57, -87),
                    byteArrayOf(72, 63, -104, -104, -48, -125, 107, 23)
                ) to StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-65, 35, -122, 79, -116, 110),
                    byteArrayOf(-45, 70, -16, 42, -32, 95, -21, 86)
                )
            audioLossRate in 6..10 ->
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(61, 15, 36, -98, -21, -32, -41, 120, 42, 2, 47, -23),
                    byteArrayOf(111, 78, 112, -37, -76, -84, -110, 46)
                ) to StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(22, 52, 105, 29, 125, 16),
                    byteArrayOf(122, 81, 31, 120, 17, 34, 96, -112)
                )
            audioLossRate in 11..15 ->
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(18, -76, -83, 65, -60, 82, 118, -27, 5, -71, -90, 55),
                    byteArrayOf(64, -11, -7, 4, -101, 30, 51, -77)
                ) to StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(113, 79, 15, -84, -102, -14),
                    byteArrayOf(29, 42, 121, -55, -10, -63, -113, 89)
                )
            audioLossRate in 16..25 ->
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(107, 20, -119, 116, -112, -127, -36, 71, 124, 25, -126, 5),
                    byteArrayOf(57, 85, -35, 49, -49, -51, -103, 17)
                ) to StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-38, -127, -20, -82, 91, 75),
                    byteArrayOf(-74, -28, -102, -53, 55, 127, -71, -30)
                )
            audioLossRate > 25 ->
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-26, -42, -90, -75, 103, -18, 48, 84, -15, -37, -83, -59),
                    byteArrayOf(-76, -105, -14, -16, 56, -94, 117, 2)
                ) to StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(53, 22, -75, -9, -104, -54),
                    byteArrayOf(89, 115, -61, -110, -12, -1, -120, 114)
                )
            else -> null to null
        }
        // A negative rate yields nulls here, so no counter is touched and nothing is logged.
        if (costCountKey != null && lossLevel != null) {
            // The counter is read with a default of 0 and written back incremented: a stored 4
            // becomes 5, and a missing key becomes 1. If defaultMMKV returns null, the read gives
            // 0 and the write is skipped.
            val savedPrevious = MMKV.defaultMMKV()?.decodeInt(costCountKey, 0) ?: 0
            val newCount = savedPrevious + 1
            MMKV.defaultMMKV()?.encode(costCountKey, newCount)
            SdkDiagnosisManager.d(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-109, 71, -100, -53, 63, 121, -75, -17),
                    byteArrayOf(-33, 46, -14, -84, 124, 24, -58, -101)
                ),
                "rate: $audioLossRate ,Updated $lossLevel count to $newCount"
            )
        }

        // Stats reach the listener after the counter update, even when they are null.
        channel.eventListener?.onRemoteStats(stats)
    }

    override fun onLocalAudioStats(stats: LocalAudioStats?) {
        super.onLocalAudioStats(stats)
        val logContent = "remoteAudioStats txPacketLossRate:${stats?.txPacketLossRate} "
        SdkDiagnosisManager.logLingCastNetwork(logContent)
        // Local stats are forwarded exactly as received, including null.
        channel.eventListener?.onLocalStats(stats)
    }

    override fun onRtcStats(stats: RtcStats) {
        super.onRtcStats(stats)
        // Only the two packet loss rates reach the listener; the bit rates appear in the log
        // alone.
        val channelState = ChannelState(stats.txPacketLossRate, stats.rxPacketLossRate)
        channel.eventListener?.onChannelChanged(channelState)
        val logContent = "[onRtcStats] " +
                "txKBitRate:${stats.txKBitRate} rxKBitRate:${stats.rxKBitRate} " +
                " txPacketLossRate:${stats.txPacketLossRate} rxPacketLossRate:${stats.rxPacketLossRate} " +
                " txAudioKBitRate:${stats.txAudioKBitRate} rxAudioKBitRate:${stats.rxAudioKBitRate} "
        SdkDiagnosisManager.logLingCastNetwork(logContent)
    }

    override fun onError(err: Int) {
        super.onError(err)
        // Error 123 is still logged below but is never forwarded to eventListener. Every other
        // code is sent with the engine's own description.
        if (err != 123) {
            val msg: String = RtcEngine.getErrorDescription(err)
            channel.eventListener?.onError(
                ErrorResponse(
                    ErrorCategory.RtcErrorCategory.code,
                    "[rtc:$err] $msg"
                )
            )
        }
        // getErrorDescription is called a second time here, so the log line also carries the
        // description for error 123.
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(91, -15, -36, -16, 97, 77, -125, 49),
                byteArrayOf(23, -104, -78, -105, 34, 44, -16, 69)
            ),
            "onError $err ${RtcEngine.getErrorDescription(err)}"
        )
    }

    override fun onStreamMessageError(
        uid: Int,
        streamId: Int,
        error: Int,
        missed: Int,
        cached: Int
    ) {
        super.onStreamMessageError(uid, streamId, error, missed, cached)
        // The same message goes to both logs, each written with level 'W'.
        val content = "onStreamMessageError： uid = $uid " +
                " streamId = $streamId error = $error missed = $missed " +
                " cached = $cached "
        SdkDiagnosisManager.logLingCast(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(29, 4, 77, -69, 92, 46, 63, -27),
                byteArrayOf(81, 109, 35, -36, 31, 79, 76, -111)
            ),
            content,
            'W'
        )
        SdkDiagnosisManager.logLingCastNetwork(content, 'W')
    }

    override fun onAudioVolumeIndication(
        infos: Array<out AudioVolumeInfo>,
        totalVolume: Int
    ) {
        super.onAudioVolumeIndication(infos, totalVolume)
        // The formatted list is used only for the log line; the listener receives its own mapped
        // list below.
        val formattedList = VolumeFormatter.formatVolumeInfos(infos)
        val logText = "[onAudioVolumeIndication] speakers:$formattedList totalVolume:$totalVolume"
        SdkDiagnosisManager.logLingCastNetwork(logText)
        // Each AudioVolumeInfo is reduced to a SpeakerVolume with just its uid and volume, keeping
        // the engine's order, and totalVolume is passed alongside.
        channel.eventListener?.onListUpdated(
            infos.mapTo(ArrayList()) { SpeakerVolume(it.uid, it.volume) },
            totalVolume
        )
    }

}
