/*
 * Cuts a growing text into segments at punctuation boundaries and passes each one to a
 * SegmentListener. Each feed call lowercases the full text and uses remainingText to drop the part
 * already held in cache. It submits a segment only after enough new UTF-8 bytes have arrived. The
 * cache and additionStep fields carry state between calls, and a call with isLast flushes the
 * remainder and resets both.
 */
package app.offline.pipeline

import android.util.Log
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper

/**
 * 文本分片器 — 按标点把不断增长的文本切成片段，交给 listener
 */
class TextSegmenter() {

    var listener: SegmentListener? = null
    /**
     * Concatenation of every partial segment submitted so far, used as the prefix to skip on the
     * next feed.
     */
    var cache: String = ""
    /**
     * Extra bytes added to the 30-byte threshold; it grows by 30 each time no boundary is found,
     * so after two misses the threshold is 90, and any cut or final flush resets it to 0.
     */
    var additionStep: Int = 0

    /**
     * 处理一条文本
     * @param text 当前完整文本
     * @param isLast 是否为最后一条
     */
    fun feed(text: String, isLast: Boolean) {
        val fullText = text.lowercase()
        logDebug("feed: text=\"$fullText\" isLast=$isLast cache=\"$cache\"")

        if (isLast) {
            val remainText = remainingText(fullText, cache)
            // A remainder without any letter or digit is not submitted, but the state is still
            // reset below.
            if (remainText.any { it.isLetterOrDigit() }) {
                logDebug("segment [final]: \"$remainText\"")
                listener?.let { it.submitSegment(remainText, true) }
            } else {
                logDebug("segment [final]: no meaningful remainText, text=\"$fullText\" cache=\"$cache\" — skipped")
            }
            cache = ""
            additionStep = 0
            return
        }

        // Measured in bytes, not characters, so one CJK character counts as 3; ten of them already
        // reach the base threshold of 30.
        val compareLength = fullText.toByteArray(Charsets.UTF_8).size - cache.toByteArray(Charsets.UTF_8).size
        val conditions = 30 + additionStep
        if (compareLength < conditions) {
            logDebug("feed: below threshold ($compareLength < $conditions), waiting")
            return
        }
        val remainText = remainingText(fullText, cache)

        // 先取主分隔符的最后一次匹配；没有时退回次分隔符的倒数第二次匹配
        var segmentEnd = PRIMARY_BOUNDARY.findAll(remainText).lastOrNull()?.let { it.range.last + 1 } ?: -1
        // A match always gives an end of at least 1, so this only triggers when no primary
        // boundary exists.
        if (segmentEnd <= 0) {
            segmentEnd = SECONDARY_BOUNDARY.findAll(remainText).toList().let {
                if (it.size < 2) {
                    -1
                } else {
                    // Bytes up to the second-to-last secondary match, divided by the pieces before
                    // it, give an average piece size; 3 matches with 40 bytes give 40/2 = 20 > 15,
                    // so the cut is made there and the last piece stays pending.
                    val substring = remainText.substring(0, it[it.size - 2].range.last + 1).toByteArray(
                        Charsets.UTF_8
                    ).size
                    val sample = substring / (it.size - 1)
                    if (sample > 15) {
                        it[it.size - 2].range.last + 1
                    } else {
                        -1
                    }
                }
            }
        }

        if (segmentEnd <= 0) {
            additionStep += 30
            logDebug("feed: no punctuation in \"$remainText\", additionStep=$additionStep")
            return
        }

        val segment = remainText.substring(0, segmentEnd)
        val hasWord = segment.any { it.isLetterOrDigit() }

        if (hasWord) {
            // Only submitted text joins the cache, keeping it equal to what the listener has
            // received.
            cache += segment
            additionStep = 0
            logDebug("segment [partial]: \"$segment\" (cache=${cache.length} chars)")
            listener?.let { it.submitSegment(segment, false) }
        } else {
            additionStep = 0
            logDebug("segment [partial]: punctuation-only \"$segment\" — skipped")
        }
    }

    companion object {
        private val TAG = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(93, -38, 82, -51, -10, -117, -42, 123, 93, -38, 91, -44, -10, -117, -63, 123, 124),
            byteArrayOf(14, -65, 60, -71, -109, -27, -75, 30)
        )

        private val PRIMARY_BOUNDARY = Regex(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -112, 12, -118, -41, 16, 39, 110, 59, -106, 18, -108, -80, -105, -116, -59, -113,
                    4, -78, 68, 55, -21, -29, -5, -5, -27, 27, -108, -86, 40, 104, 108, 73
                ),
                byteArrayOf(-72, 51, -85, -117, 116, 12, 71, 96)
            )
        )
        private val SECONDARY_BOUNDARY = Regex(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -25, -92, 91, 60, -18, -52, -61, 104, -29, 116, -58, -20, -41, -49, -43, 18,
                    -109, -1, 81, 73
                ),
                byteArrayOf(-49, -101, 122, 96, -118, -25, -22, 51)
            )
        )
        private val STRIP_PATTERN = Regex(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    113, -16, -23, 42, -93, -57, 107, -90, -109, 39, 38, -124, 0, 23, -20, -56,
                    -64, 23, 90, -21, 62, 99, 13, 98
                ),
                byteArrayOf(47, -85, -59, 4, -126, -8, 80, 73)
            )
        )

        /**
         * When text does not extend cached, the shared leading characters are skipped, so cached
         * "ab" and text "ax c" leave "x c" before stripping; an empty cache returns the text
         * unstripped.
         */
        fun remainingText(text: String, cached: String): String {
            if (cached.isEmpty()) return text
            if (text == cached) return ""
            return if (text.startsWith(cached)) {
                text.substring(cached.length).replace(STRIP_PATTERN, "")
            } else {
                val common = text.zip(cached).takeWhile { it.first == it.second }.count()
                text.substring(common).replace(STRIP_PATTERN, "")
            }
        }

        fun logDebug(message: String) {
            // Logs only when console diagnosis is enabled, and any exception from Log.d is
            // swallowed.
            if (!SdkDiagnosisManager.isConsoleEnabled()) return
            try {
                Log.d(TAG, message)
            } catch (e: Exception) {
                return
            }
        }
    }
}
