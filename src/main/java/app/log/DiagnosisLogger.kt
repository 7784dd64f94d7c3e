/*
 * Sends diagnosis output for a room into per-event files. startRoomLogging picks or builds a room
 * directory and points each AnalyticsEvent's path into it. After that, writeLogBytes and appendLog
 * write to whatever path the event holds at that moment. Binary chunks are queued to
 * FileWriteCoroutine on a single-threaded IO scope, while text lines go straight to
 * SdkDiagnosisManager with a time prefix. The event paths are shared mutable state, and both
 * writers skip any event whose path is empty, so startRoomLogging has to run before a room's
 * writes for them to land anywhere.
 */
package app.log

import app.config.WorkflowConfig
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.lingcast.common.enums.TransModeType
import com.blankj.utilcode.util.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.NoSuchElementException

object DiagnosisLogger {
    // One write at a time, in the order they were logged, so appended chunks keep their order.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Drops the chunk when diagnosis is disabled or the event has no path. Otherwise it queues the
     * write and returns at once, so the caller never waits on disk.
     */
    fun writeLogBytes(type: AnalyticsEvent, bytes: ByteArray) {
        if (!SdkDiagnosisManager.isEnabled() || type.path.isEmpty()) return
        // If a queued write throws, only its own coroutine fails; the SupervisorJob keeps the
        // scope alive for later chunks.
        scope.launch { FileWriteCoroutine(type, bytes).run() }
    }

    /**
     * Checks only the event's path, not isEnabled as writeLogBytes does. The line is passed on
     * with the formatted current time and a space in front of it.
     */
    fun appendLog(type: AnalyticsEvent, log: String) {
        if (type.path.isEmpty()) return
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe, so
        // concurrent callers never share one instance.
        val formatter = SimpleDateFormat(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -34,
                    -43,
                    31,
                    -87,
                    47,
                    56,
                    -7,
                    120,
                    -61,
                    -56,
                    70,
                    -104,
                    74,
                    79,
                    -39,
                    56,
                    -99,
                    -33,
                    21,
                    -2,
                    81,
                    38,
                    -25
                ), byteArrayOf(-89, -84, 102, -48, 2, 117, -76, 85)
            )
        )
        val timeStr = formatter.format(Date())
        // For any event constant, the stamped line is appended at the event's current path through
        // appendManagedLogLine.
        when (type) {
            in AnalyticsEvent.values() -> SdkDiagnosisManager.appendManagedLogLine(
                type.path,
                "$timeStr $log",
            )

            else -> throw NoSuchElementException(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        102,
                        47,
                        -105,
                        127,
                        74,
                        80,
                        -39,
                        79,
                        73,
                        41,
                        -124,
                        119,
                        93,
                        3,
                        -102,
                        78,
                        72,
                        125,
                        -128,
                        114,
                        86,
                        29,
                        -33,
                        78,
                        83,
                        125,
                        -120,
                        127,
                        71,
                        19,
                        -46,
                        73,
                        73,
                        58,
                        -59,
                        106,
                        91,
                        21,
                        -102,
                        80,
                        85,
                        56,
                        -127,
                        119,
                        80,
                        17,
                        -50,
                        69,
                        9
                    ), byteArrayOf(39, 93, -27, 30, 51, 112, -70, 32)
                )
            )
        }
    }

    /**
     * Uses config.workflowDirPath when it is not empty. Otherwise it builds a directory name under
     * the SDK root from the formatted date, the mode name in lowercase and the caller's timestamp.
     * Example: a mode named ABC with timestamp 42 gives baseDir + date + "-abc-42".
     */
    fun startRoomLogging(config: WorkflowConfig, transModeType: TransModeType, timestamp: String) {
        val roomLogDirPath = if (config.workflowDirPath.isNotEmpty()) {
            config.workflowDirPath
        } else {
            // The root is used as it is when it already ends with the decrypted suffix; otherwise
            // "/" is appended, so the generated name becomes a child of the root.
            val baseDir = SdkDiagnosisManager.currentRootDir().let {
                if (it.endsWith(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(-82), byteArrayOf(
                                -127,
                                -64,
                                -31,
                                119,
                                -97,
                                112,
                                -98,
                                106
                            )
                        )
                    )
                ) it else it + "/"
            }
            val formatter = SimpleDateFormat(
                StringFogHelper.fogImpl.decrypt(
                    ByteArray(
                        0
                    ), ByteArray(0)
                )
            )
            baseDir + formatter.format(Date()) + "-" + transModeType.name.lowercase() + "-" + timestamp
        }
        // Creates the directory, including any missing parents, before the SDK is bound to it and
        // the event files are pointed into it.
        FileUtils.createOrExistsDir(roomLogDirPath)
        // Binds the SDK workflow log with config.workflowLogFileName exactly as given, even when
        // it is empty. The empty-name fallback below applies only to ROOM_LOG.
        SdkDiagnosisManager.bindLingCastWorkflow(
            roomLogDirPath,
            config.workflowLogFileName,
        )
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf()
            ),
            "创建当前房间日志保存目录: $roomLogDirPath"
        )
        // Each room resets these paths, so any write that runs after this call goes to the new
        // room's files. These two .pcm paths are where writeLogBytes sends chunks for those
        // events.
        AnalyticsEvent.INPUT_AUDIO.updatePath("$roomLogDirPath/input_audio.pcm")
        AnalyticsEvent.OUTPUT_TTS_AUDIO.updatePath("$roomLogDirPath/output_tts_audio.pcm")
        // An empty path makes both writeLogBytes and appendLog ignore CURRENT_ROOM until something
        // sets its path again.
        AnalyticsEvent.CURRENT_ROOM.updatePath("")
        // Uses the configured file name, or the decrypted default when that name is empty.
        val roomLogFileName =
            config.workflowLogFileName.ifEmpty {
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -57,
                        31,
                        -95,
                        16,
                        -87,
                        -67,
                        -24,
                        35,
                        -98,
                        28,
                        -68,
                        28
                    ), byteArrayOf(-80, 112, -45, 123, -49, -47, -121, 84)
                )
            }
        AnalyticsEvent.ROOM_LOG.updatePath("$roomLogDirPath/$roomLogFileName")
    }
}
