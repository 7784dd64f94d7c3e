/*
 * Takes each text segment produced upstream, translates it on a background executor, then
 * optionally synthesizes speech for the translation on a second executor. submitSegment stamps a
 * sid, a chunkId and a submit time, then hands off to translateMt on initExecutor. translateMt
 * reports the translation and, when TTS is enabled, queues synthesizeTts on workerExecutor. Every
 * stage checks pipe.stopped before starting, so releasing the pipeline drops queued work silently.
 * Failures in either stage are reported through callback.onError with a stage-specific code and
 * are never thrown to the caller.
 */
package app.offline.pipeline

import co.rendania.offlinesdk.ErrorCodes
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper

/**
 * ASR 切分结果的入口：把每段文本送入 MT 队列，MT 完成后按配置再送入 TTS 队列。
 */
internal class SegmentTranslator(private val session: OfflinePipeline) : SegmentListener {

    /**
     * 收到切分文本 → 提交到 MT 线程池；管线已释放时只记日志并跳过。
     */
    override fun submitSegment(text: String, isLast: Boolean) {
        val pipe = session
        // Once released, the segment is dropped with only a warning log, so the caller never gets
        // an MT or TTS callback for it.
        if (pipe.stopped.get()) {
            SdkDiagnosisManager.logSdk(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(126, 35, -77, -3, -45, -54, -47, 36, 97, 56, -96, -16, -38, -48, -53, 51, 79, 62, -84, -22), byteArrayOf(46, 74, -61, -104, -65, -93, -65, 65)),
                "Segment → MT skipped (released): text=$text",
                level = 'W',
            )
            return
        }
        // sid is read once here and carried through both stages. A later change to sessionId does
        // not affect segments that are already queued.
        val sid = pipe.sessionId
        // getAndIncrement gives each accepted segment its own id; with the counter at 5, this
        // segment gets 5 and the next gets 6. Segments skipped above consume no id.
        val chunkId = pipe.requestCounter.getAndIncrement()
        // submitTs travels through MT and TTS, so the TTS log can report the total latency
        // measured from this moment.
        val submitTs = System.currentTimeMillis()
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(105, -106, -64, 36, -52, -116, -61, -93, 118, -115, -45, 41, -59, -106, -39, -76, 88, -117, -33, 51), byteArrayOf(57, -1, -80, 65, -96, -27, -83, -58)),
            "Segment → MT: text=\"$text\" isLast=$isLast sid=$sid chunkId=$chunkId mtSession=${pipe.mtSession != null}",
        )

        // Queue size and active count are a snapshot taken before this task is added, so a queue
        // of 0 means the executor was idle or busy only with running work.
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-34, -66, 84, -59, -89, -20, 119, 19, -63, -91, 71, -56, -82, -10, 109, 4, -17, -93, 75, -46), byteArrayOf(-114, -41, 36, -96, -53, -123, 25, 118)),
            "MT submit: mtQueue=${pipe.initExecutor.queue.size} mtActive=${pipe.initExecutor.activeCount}",
        )
        // submit returns at once. Exceptions inside translateMt are caught there, not surfaced
        // from the returned Future.
        pipe.initExecutor.submit {
            translateMt(pipe, submitTs, text, sid, chunkId, isLast)
        }
    }

    companion object {
        /**
         * MT 推理：开始前检查是否已释放；有译文时回调结果，并在启用 TTS 且有 TTS 会话时提交合成任务。
         */
        fun translateMt(
            pipe: OfflinePipeline,
            submitTs: Long,
            text: String,
            sid: Int,
            chunkId: Int,
            isLast: Boolean,
        ) {
            // The pipeline may be released while this task waits in the queue. In that case the
            // task returns without any log or callback.
            if (pipe.stopped.get()) return
            try {
                // With a submit at 1000 ms and a start at 1250 ms, queueWait is 250 ms.
                val queueWait = System.currentTimeMillis() - submitTs
                SdkDiagnosisManager.logSdk(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(68, -58, 25, -84, 1, 22, 11, 7, 91, -35, 10, -95, 8, 12, 17, 16, 117, -37, 6, -69), byteArrayOf(20, -81, 105, -55, 109, 127, 101, 98)),
                    "MT translate start: text=\"$text\" src=${pipe.config.sourceLang} tgt=${pipe.config.targetLang} sid=$sid chunkId=$chunkId queueWait=${queueWait}ms",
                )
                val start = System.currentTimeMillis()
                // If mtSession is null, translated is null. Then neither onMtResult nor TTS
                // happens, and only the log shows translated=null.
                val translated = pipe.mtSession?.translate(
                    text,
                    sourceLang = pipe.config.sourceLang,
                    targetLang = pipe.config.targetLang,
                )
                val mtCost = System.currentTimeMillis() - start
                SdkDiagnosisManager.logSdk(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(-53, 92, -124, -106, -37, 46, -73, -114, -44, 71, -105, -101, -46, 52, -83, -103, -6, 65, -101, -127), byteArrayOf(-101, 53, -12, -13, -73, 71, -39, -21)),
                    "MT result: translated=\"$translated\" isLast=$isLast sid=$sid chunkId=$chunkId mtCost=${mtCost}ms",
                )
                // onMtResult runs before TTS is queued. If the callback throws, the catch below
                // reports an MT error and TTS is skipped.
                translated?.let {
                    // 回调透传 chunkId
                    pipe.callback.onMtResult(it, isLast, sid, chunkId)

                    // Copying into a local allows the null check. synthesizeTts still reads
                    // pipe.ttsSession again when it runs.
                    val ttsSession = pipe.ttsSession
                    if (pipe.config.enableTts && ttsSession != null) {
                        // queuedAt is separate from submitTs, so the TTS queueWait counts only the
                        // time spent waiting in workerExecutor.
                        val queuedAt = System.currentTimeMillis()
                        SdkDiagnosisManager.logSdk(
                            StringFogHelper.fogImpl.decrypt(byteArrayOf(-78, 3, 110, 84, -110, -120, -58, 35, -83, 24, 125, 89, -101, -110, -36, 52, -125, 30, 113, 67), byteArrayOf(-30, 106, 30, 49, -2, -31, -88, 70)),
                            "TTS submit: ttsQueue=${pipe.workerExecutor.queue.size} ttsActive=${pipe.workerExecutor.activeCount}",
                        )
                        pipe.workerExecutor.submit {
                            synthesizeTts(pipe, queuedAt, it, sid, submitTs)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from translation, the callback or the TTS submit maps to code
                // 2004005.
                pipe.callback.onError(ErrorCodes.ERROR_MT_RUNTIME, "MT error: ${e.message}")
            }
        }

        /**
         * TTS 合成：开始前检查是否已释放；合成成功时把样本转成 PCM 字节回调，失败时记警告日志。
         */
        fun synthesizeTts(
            pipe: OfflinePipeline,
            queuedAt: Long,
            text: String,
            sid: Int,
            submitTs: Long,
        ) {
            // This repeats the release check, because release can happen between queueing and
            // running.
            if (pipe.stopped.get()) return
            try {
                val queueWait = System.currentTimeMillis() - queuedAt
                SdkDiagnosisManager.logSdk(
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(-89, -3, -99, -71, -100, -41, -90, -111, -72, -26, -114, -76, -107, -51, -68, -122, -106, -32, -126, -82), byteArrayOf(-9, -108, -19, -36, -16, -66, -56, -12)),
                    "TTS generate start: text=\"$text\" sid=$sid queueWait=${queueWait}ms",
                )
                val start = System.currentTimeMillis()
                // The speaker is read at synthesis time, so a speakerId change applies even to
                // segments queued earlier.
                val speakerId = pipe.speakerId.get()

                // TTS 生成
                val ttsResult = pipe.ttsSession?.generate(
                    text = text,
                    speakerId = speakerId,
                    speed = pipe.config.ttsSpeed,
                )
                val ttsCost = System.currentTimeMillis() - start

                // A null ttsResult, including when ttsSession became null after queueing, yields
                // only a warning and no callback.
                if (ttsResult != null) {
                    SdkDiagnosisManager.logSdk(
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(-125, -78, 4, -82, 28, 14, -84, -13, -100, -87, 23, -93, 21, 20, -74, -28, -78, -81, 27, -71), byteArrayOf(-45, -37, 116, -53, 112, 103, -62, -106)),
                        "TTS result: samples=${ttsResult.samples.size} sampleRate=${ttsResult.sampleRate} ttsCost=${ttsCost}ms totalFromSegment=${System.currentTimeMillis() - submitTs}ms",
                    )
                    // The sample rate is passed separately because the byte array carries none.
                    val pcmBytes = PcmEncoder.toPcm16Bytes(ttsResult.samples)
                    // TTS 回调只带 sid，不带 MT 的 chunkId
                    pipe.callback.onTtsResult(pcmBytes, ttsResult.sampleRate, sid)
                } else {
                    SdkDiagnosisManager.logSdk(
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(106, 55, 31, 46, -113, -43, 119, 120, 117, 44, 12, 35, -122, -49, 109, 111, 91, 42, 0, 57), byteArrayOf(58, 94, 111, 75, -29, -68, 25, 29)),
                        "TTS result: null audio, ttsCost=${ttsCost}ms",
                        level = 'W',
                    )
                }
            } catch (e: Exception) {
                // TTS failures use code 2004006, which lets callers tell them apart from MT
                // failures.
                pipe.callback.onError(ErrorCodes.ERROR_TTS_RUNTIME, "TTS error: ${e.message}")
            }
        }
    }
}
