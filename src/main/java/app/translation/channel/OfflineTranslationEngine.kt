/*
 * Offline one-to-one translation on a stereo line: two offline SDK pipelines run side by side, one
 * per direction of the language pair (createDirections). The left input channel feeds the left
 * pipeline, whose events LeftSdkCallback handles, and the right input channel feeds the right
 * one (RightSdkCallback). Both sides start and fail together through bindPair. Recognition and
 * translation go to resultArena as results; synthesised speech is either mixed into stereo frames
 * by AudioMixBuffer (STEREO channel mode) or handed on per side. The offline licence is checked
 * first, as in OfflineChannelEngine.
 */
package app.translation.channel

import android.content.Context
import co.rendania.offlinesdk.ModelPaths
import co.rendania.offlinesdk.SdkConfig
import co.rendania.offlinesdk.TmkOfflineSdk
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.model.Result
import co.rendania.translation.model.SpeakerChannel
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import app.locale.codes.LocaleCodeMapper
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The lifecycle is init, then start, then stop, with release last. stop and release are each
 * guarded by their own atomic flag, and start clears the stop flag so that a later stop runs
 * again.
 */
class OfflineTranslationEngine : AbstractChannelEngine() {
    override val type = EngineType.OFFLINE

    /**
     * Assigned before the licence check, so log already writes the licence failure; while it is
     * null, log drops every message.
     */
    internal var channelConfig: TmkTransChannelConfig? = null
    private lateinit var appContext: Context
    /**
     * Both stay null until init passes the licence check. start fails with CHANNEL_CREATION_FAILED
     * while either is null, and release sets both back to null.
     */
    private var leftSdk: TmkOfflineSdk? = null
    private var rightSdk: TmkOfflineSdk? = null
    private val leftCallback = LeftSdkCallback(this)
    private val rightCallback = RightSdkCallback(this)
    /**
     * stopped is cleared by each start. released is never cleared, so release runs at most once.
     */
    private val stopped = AtomicBoolean(false)
    private val released = AtomicBoolean(false)

    /**
     * Created only after both pipelines finish init, then flushed, closed and set to null by
     * release.
     */
    internal var leftAudioDump: OutputStream? = null
    internal var rightAudioDump: OutputStream? = null

    /** Mixes both sides' TTS into interleaved stereo frames for the result handler. */
    internal val speechExecutor = AudioMixBuffer { frame ->
        val extra = LinkedHashMap<String, Any?>()
        // Keys for a side are added only when that side has audio in the frame. A frame carrying
        // only right audio has no left keys.
        frame.left?.let { extra["leftBubbleId"] = it.context.bubbleId; extra["leftTraceId"] = it.context.traceId }
        frame.right?.let { extra["rightBubbleId"] = it.context.bubbleId; extra["rightTraceId"] = it.context.traceId }
        extra["frameId"] = frame.frameId
        extra["sampleRate"] = frame.sampleRate
        // The audio is reported as two-channel, unlike the one-channel per-side audio in
        // reportChunk.
        resultArena?.onAudioData(this, frame.data, 2, extra)
    }

    private val idGenerator = UniqueIdGenerator()
    private val sessionLock = Any()
    /**
     * Both maps use keys of the form "channel:sessionId", so the same chunk id on the two sides
     * gives two separate bubbles. sessionLock guards both maps and pendingTraceId.
     */
    private val sessions = LinkedHashMap<String, OfflineResultContext>()
    private var pendingTraceId: String? = null
    private val cachedIds = LinkedHashMap<String, String>()

    override fun init(
        context: Context,
        config: TmkTransChannelConfig,
        onReady: () -> Unit,
        onError: (Int, String) -> Unit
    ) {
        this.appContext = context.applicationContext
        this.channelConfig = config
        // On failure it reports 2001117 and returns before clearing sessions or creating
        // pipelines, so this call assigns neither SDK.
        if (!TmkTranslationSDK.isOfflineLicenseVerified()) {
            val message = "offline license not verified"
            log(message, 'E')
            onError(2001117, message)
            return
        }
        // Cleared before the new pair is built, so bubbles and trace ids from an earlier run are
        // not reused.
        clearSessions()
        val directions = createDirections(config.sourceLang, config.targetLang)
        val left = TmkOfflineSdk()
        val right = TmkOfflineSdk()
        // Assigned before either init finishes, and start checks only that they are non-null, not
        // that they are ready.
        leftSdk = left
        rightSdk = right
        log("init: left=${directions.left} right=${directions.right}", 'I')
        bindPair(
            startFirst = { done, failed ->
                left.init(appContext, buildSdkConfig(config, directions.left, SpeakerChannel.LEFT), leftCallback, done, failed)
            },
            startSecond = { done, failed ->
                right.init(appContext, buildSdkConfig(config, directions.right, SpeakerChannel.RIGHT), rightCallback, done, failed)
            },
            onSharedAction = {
                updateRuntimeState(
                    TmkTranslationChannelState.FAILED,
                    TmkTranslationChannelStateReason.INVALID_CONFIGURATION,
                    null,
                    "offline init failed",
                    false,
                )
            },
            onBothDone = {
                leftAudioDump = SdkDiagnosisManager.createAudioDumpStream(config.extraParams, "offline_tts_left.pcm")
                rightAudioDump = SdkDiagnosisManager.createAudioDumpStream(config.extraParams, "offline_tts_right.pcm")
                updateRuntimeState(TmkTranslationChannelState.IDLE, TmkTranslationChannelStateReason.NONE, message = "offline engine ready")
                onReady()
            },
            onError = { code, msg ->
                log("init error: [$code] $msg", 'E')
                onError(code, msg)
            },
        )
    }

    override fun start() = start(null)

    override fun start(callback: TranslationCallback?) {
        // STARTING is set before the null check, so a start on an uninitialised engine goes from
        // STARTING to FAILED.
        updateRuntimeState(TmkTranslationChannelState.STARTING, TmkTranslationChannelStateReason.START_REQUESTED, message = "offline engine starting")
        val left = leftSdk
        val right = rightSdk
        if (left == null || right == null) {
            val message = "offline engine not initialized"
            updateRuntimeState(TmkTranslationChannelState.FAILED, TmkTranslationChannelStateReason.ENGINE_ERROR, ErrorCodes.CHANNEL_CREATION_FAILED, message, false)
            callback?.onError(ErrorCodes.CHANNEL_CREATION_FAILED, message)
            return
        }
        stopped.set(false)
        bindPair(
            startFirst = { done, failed -> left.start(done, failed) },
            startSecond = { done, failed -> right.start(done, failed) },
            onSharedAction = {
                left.stop()
                right.stop()
            },
            onBothDone = {
                updateRuntimeState(TmkTranslationChannelState.RUNNING, TmkTranslationChannelStateReason.STARTED, message = "offline engine running")
                callback?.onSuccess()
            },
            onError = { code, msg ->
                log("start error: [$code] $msg", 'E')
                updateRuntimeState(TmkTranslationChannelState.FAILED, TmkTranslationChannelStateReason.ENGINE_ERROR, code, msg, true)
                callback?.onError(code, msg)
            },
        )
    }

    override fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        // The order is STOPPING, then both pipelines stop, the mixer clears and the sessions
        // clear, then STOPPED. A chunk id seen after restart gets a new bubble.
        updateRuntimeState(TmkTranslationChannelState.STOPPING, TmkTranslationChannelStateReason.STOP_REQUESTED, message = "offline engine stopping")
        leftSdk?.stop()
        rightSdk?.stop()
        speechExecutor.clear()
        clearSessions()
        updateRuntimeState(TmkTranslationChannelState.STOPPED, TmkTranslationChannelStateReason.STOPPED, message = "offline engine stopped")
    }

    override fun release() {
        if (!released.compareAndSet(false, true)) return
        // If stop already ran, this call returns early and does no work.
        stop()
        // Each side has its own try, so a failing left dump does not prevent the right one from
        // closing; all errors are swallowed.
        try { leftAudioDump?.flush(); leftAudioDump?.close() } catch (_: Exception) {}
        try { rightAudioDump?.flush(); rightAudioDump?.close() } catch (_: Exception) {}
        leftAudioDump = null
        rightAudioDump = null
        leftSdk?.release()
        rightSdk?.release()
        leftSdk = null
        rightSdk = null
        speechExecutor.release()
    }

    /**
     * Interleaved PCM16 stereo: the left samples go to the left pipeline, the right samples to the
     * right one. Mono input reaches both.
     */
    override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {
        runCatching {
            // Parse errors are swallowed. A trace id parsed here replaces one that no chunk has
            // claimed yet.
            PacketParser.parse(extraChunk)?.let { synchronized(sessionLock) { pendingTraceId = it.traceId } }
        }
        if (channelCount < 2) {
            // Mono input goes unchanged to both pipelines.
            leftSdk?.pushAudio(data, 1)
            rightSdk?.pushAudio(data, 1)
            return
        }
        // PCM16 frames: for 8 bytes with channelCount 2, frames = 2, left gets bytes 0,1,4,5 and
        // right gets 2,3,6,7. With more channels, only the first two are kept, and trailing bytes
        // that do not make a whole frame are dropped.
        val frames = data.size / (2 * channelCount)
        val leftPcm = ByteArray(frames * 2)
        val rightPcm = ByteArray(frames * 2)
        for (i in 0 until frames) {
            val base = i * 2 * channelCount
            leftPcm[i * 2] = data[base]
            leftPcm[i * 2 + 1] = data[base + 1]
            rightPcm[i * 2] = data[base + 2]
            rightPcm[i * 2 + 1] = data[base + 3]
        }
        leftSdk?.pushAudio(leftPcm, 1)
        rightSdk?.pushAudio(rightPcm, 1)
    }

    /** The bubble of one side's chunk; made once, then reused. */
    internal fun sessionFor(sessionId: Int, channel: String): OfflineResultContext = synchronized(sessionLock) {
        sessions.getOrPut("$channel:$sessionId") {
            // Each new key draws two fresh ids, one for the session and one for the bubble; later
            // calls return the stored pair.
            OfflineResultContext(sessionId = idGenerator.nextId(), bubbleId = idGenerator.nextId())
        }
    }

    /**
     * The trace id a side's chunk claimed from the last audio packet; remove drops it once taken.
     */
    internal fun takeCachedId(channel: String, remove: Boolean, sessionId: Int): String? = synchronized(sessionLock) {
        val key = "$channel:$sessionId"
        // An id already cached for this key wins. Otherwise the pending id is claimed, cleared so
        // no other chunk takes it, and cached under the key.
        val id = cachedIds[key] ?: pendingTraceId?.also {
            pendingTraceId = null
            cachedIds[key] = it
        }
        // With remove set, the next call for this key claims a new pending id. For example, if
        // pending is "t1", the first call returns "t1" and pending becomes null.
        if (remove) cachedIds.remove(key)
        id
    }

    internal fun buildAsrResult(text: String, isFinal: Boolean, cvStr: String, chunkId: Int): Result<*> =
        buildResult(text, isFinal, cvStr, chunkId, chunkId)

    /**
     * The bubble comes from chunkId, while the extra map reports sourceSentenceChunkId. For
     * chunkId 5 and sourceSentenceChunkId 3, bubble 5 carries "chunkId" "3".
     */
    internal fun buildMtResult(text: String, isFinal: Boolean, cvStr: String, chunkId: Int, sourceSentenceChunkId: Int): Result<*> =
        buildResult(text, isFinal, cvStr, chunkId, sourceSentenceChunkId)

    private fun buildResult(text: String, isFinal: Boolean, channel: String, bubbleChunkId: Int, chunkId: Int): Result<*> {
        val bubble = sessionFor(bubbleChunkId, channel)
        return Result.Builder<Any>()
            .setSessionId(bubble.sessionId)
            .setBubbleId(bubble.bubbleId)
            .setData(text)
            .setSrcCode(channelConfig?.sourceLang)
            .setDstCode(channelConfig?.targetLang)
            .setIsLast(isFinal)
            .setExtraData(mapOf("channel" to channel, "bubbleId" to bubble.bubbleId, "chunkId" to chunkId.toString()))
            .build()
    }

    /** One side's TTS audio handed on unmixed (channel modes other than STEREO). */
    internal fun reportChunk(channel: String, audio: ByteArray, sampleRate: Int, sessionId: Int) {
        val bubble = sessionFor(sessionId, channel)
        resultArena?.onAudioData(
            this,
            audio,
            1,
            mapOf(
                "channel" to channel,
                "bubbleId" to bubble.bubbleId,
                "chunkId" to sessionId.toString(),
                "sampleRate" to sampleRate,
                "traceId" to takeCachedId(channel, true, sessionId),
            ),
        )
    }

    internal fun log(message: String, level: Char) {
        channelConfig?.let { SdkDiagnosisManager.logWorkflow(it.extraParams, LOG_TAG, message, level) }
    }

    private fun clearSessions() = synchronized(sessionLock) {
        sessions.clear()
        cachedIds.clear()
        pendingTraceId = null
    }

    /** Model directories of one direction under the configured offline model root. */
    private fun buildSdkConfig(config: TmkTransChannelConfig, direction: PipelineDirection, side: SpeakerChannel): SdkConfig {
        val src = ModelPaths.langToCode(direction.sourceLang)
        val dst = ModelPaths.langToCode(direction.targetLang)
        val rootDir = TmkTranslationSDK.resolveOfflineModelRootDirectory(appContext, config)
        // The first speaker on this side picks the voice; with no match, voice type 0 is used.
        val speaker = config.speakers.firstOrNull { it.channel == side }
        // With root R, source a and target b, the paths are R/asr/a, R/mt/a2b and R/tts/b.
        return SdkConfig(
            asrModelDir = "$rootDir/asr/$src",
            mtModelDir = "$rootDir/mt/${src}2$dst",
            ttsModelDir = "$rootDir/tts/$dst",
            ttsDataDir = "$rootDir/tts/espeak-ng-data",
            sourceLang = src,
            targetLang = dst,
            ttsSpeakerId = LocaleCodeMapper.resolveCode(speaker?.gender?.offlineVoiceType() ?: 0, dst),
        )
    }

    companion object {
        private const val LOG_TAG = "OfflineTranslationEngine"

        internal fun describeSession(session: OfflineResultContext, chunkId: Int): String =
            "sessionId=${session.sessionId} bubbleId=${session.bubbleId} chunkId=$chunkId"
    }
}
