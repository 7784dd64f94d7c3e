/*
 * Sets up a per-session diagnosis folder and writes the opening block of its workflow log from a
 * translation channel's configuration. The single entry point first checks that diagnosis is
 * enabled and has a root directory. It then derives a workflow id, a channel id and a folder name,
 * and creates the log files. It records the ids and paths in the config's extraParams, and finally
 * appends one line per setting through SdkDiagnosisManager.logWorkflow. All file and line I/O goes
 * through the manager, so it must already be enabled with a root directory before this is called.
 */
package diagnosis.workflow

import android.os.Build
import app.rtm.ConfigProvider
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.TranslationMode
import java.util.Date
import java.util.UUID

/**
 * 工作流日志书写器：负责会话级工作流日志与目录初始化。
 */
object WorkflowLogger {
    /**
     * Lets Java callers invoke writeWorkflowLog on the object itself, without going through its
     * INSTANCE field.
     */
    @JvmStatic
    fun writeWorkflowLog(sdkDiagnosisManager: SdkDiagnosisManager, config: TmkTransChannelConfig) {
        // 字符串经 StringFog 加密，运行时解密
        val stringFog = StringFogHelper.fogImpl
        // 诊断未启用或根目录为空时抛出异常
        if (!sdkDiagnosisManager.isEnabled() || sdkDiagnosisManager.currentRootDir().isEmpty()) {
            // Precondition: nothing is created or logged unless diagnosis is enabled and
            // currentRootDir() is non-empty. The exception message is decrypted only when the
            // check fails.
            throw IllegalStateException(
                stringFog.decrypt(
                    byteArrayOf(
                        -38, 51, 49, -97, 113, -117, -64, 26, -26, 36, 51, -88, 85, -117, -55, 21, -18, 50,
                        40, -5, 118, -123, -45, 84, -32, 57, 51, -81, 113, -117, -53, 29, -13, 50, 62
                    ),
                    byteArrayOf(-119, 87, 90, -37, 24, -22, -89, 116)
                )
            )
        }
        // dirFormat stamps both the workflow id and the folder name. The human-readable
        // current_time line at the end uses dateFormat instead.
        val dateFormat = sdkDiagnosisManager.dirFormat
        val date = Date()
        val format = dateFormat.format(date)
        // The id takes the first 6 characters of a random UUID. For example, a UUID beginning
        // "3f2a9c1e-…" gives "wf_<date>_3f2a9c". Two ids in the same formatted second differ only
        // by those 6 hex digits.
        val workflowId = "wf_" + format + "_" + UUID.randomUUID().toString().take(6)
        // take(8) on a UUID string is exactly its first hyphen-free group, so "3f2a9c1e-…" yields
        // "ch_3f2a9c1e".
        val channelId = "ch_" + UUID.randomUUID().toString().take(8)
        // Fallback chain for the folder prefix: transModeType's enum name, else scenario's enum
        // name, both lowercased (FOO_BAR becomes "foo_bar"), else a fixed decrypted default.
        val modelDir = config.transModeType?.let {
            it.name.lowercase()
        } ?: (config.scenario?.let { it.name.lowercase() } ?: stringFog.decrypt(
            byteArrayOf(-40, 4, 74, 14, 36, 99, 76),
            byteArrayOf(-83, 106, 33, 96, 75, 20, 34, 66)
        ))

        // Only an explicit OFFLINE mode takes the first label. Any other mode, including a null
        // defaultMode, takes the second.
        val mode = if (config.defaultMode == TranslationMode.OFFLINE) {
            stringFog.decrypt(
                byteArrayOf(-25, 97, 23, -99, 62, -44, -60),
                byteArrayOf(-120, 7, 113, -15, 87, -70, -95, 27)
            )
        } else {
            stringFog.decrypt(
                byteArrayOf(25, 5, -15, -32, 62, 41),
                byteArrayOf(118, 107, -99, -119, 80, 76, -54, 70)
            )
        }
        // The folder name is prefix_mode_timestamp. Date() is read again here, so the stamp can
        // differ from the one in workflowId if the formatted value changes between the two reads.
        val folderName = modelDir + "_" + mode + "_" + sdkDiagnosisManager.dirFormat.format(Date())
        // All later paths are built from the path that ensureDir returns, not from the string
        // passed in.
        val folderPath = sdkDiagnosisManager.ensureDir(sdkDiagnosisManager.currentRootDir() + "/" + folderName)
        // workflow.log is always touched. network_status.log is touched only when the condition
        // below holds, but its path is still stored in extraParams either way.
        val workflowLogPath = "$folderPath/workflow.log"
        val networkLogPath = "$folderPath/network_status.log"
        sdkDiagnosisManager.touch(workflowLogPath)
        // Compares the chosen mode label with another decrypted string to decide whether the
        // network status file is created.
        if (mode == stringFog.decrypt(
                byteArrayOf(-27, 61, 53, -76, -31, -9),
                byteArrayOf(-118, 83, 89, -35, -113, -110, -53, -73)
            )
        ) {
            sdkDiagnosisManager.touch(networkLogPath)
        }
        // The five puts that follow store the workflow id, folder path, workflow log path, network
        // log path and channel id in config.extraParams under decrypted keys. This lets code
        // holding the same config find this session's ids and files.
        val extraParams = config.extraParams
        extraParams.put(
            stringFog.decrypt(
                byteArrayOf(-21, 55, 44, -89, -30, 22, 28, 116, -4, 1, 58, -81, -2, 18, 9, 113, -32, 41, 18, -87, -24),
                byteArrayOf(-113, 94, 77, -64, -116, 121, 111, 29)
            ),
            workflowId
        )
        extraParams.put(
            stringFog.decrypt(
                byteArrayOf(86, 73, 84, 96, -105, 93, -90, 42, 65, 127, 66, 104, -117, 89, -77, 47, 93, 87, 106, 99, -112, 64),
                byteArrayOf(50, 32, 53, 7, -7, 50, -43, 67)
            ),
            folderPath
        )
        extraParams.put(
            stringFog.decrypt(
                byteArrayOf(-120, 52, 119, 70, -87, 120, -50, 92, -97, 2, 97, 78, -75, 124, -37, 89, -125, 42, 73, 77, -88, 112),
                byteArrayOf(-20, 93, 22, 33, -57, 23, -67, 53)
            ),
            workflowLogPath
        )
        extraParams.put(
            stringFog.decrypt(
                byteArrayOf(84, -16, -34, -111, -97, 117, -10, 63, 67, -58, -47, -109, -123, 109, -22, 36, 91, -58, -45, -103, -106),
                byteArrayOf(48, -103, -65, -10, -15, 26, -123, 86)
            ),
            networkLogPath
        )
        extraParams.put(
            stringFog.decrypt(
                byteArrayOf(98, 39, -114, -116, -82, -38, 70, -64, 117, 17, -116, -125, -95, -37, 91, -52, 106, 17, -122, -113),
                byteArrayOf(6, 78, -17, -21, -64, -75, 53, -87)
            ),
            channelId
        )
        // Read after the five puts and passed to every logWorkflow call below, so each line is
        // logged with the same params.
        val extraParams6 = config.extraParams
        // The first call writes a fixed decrypted entry. The calls after it write one key=value
        // line each, in this order, so the session header always reads top to bottom in the same
        // sequence.
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-44, -40, -22, 85, 63, 123, 107, -95),
                byteArrayOf(-125, -105, -72, 30, 121, 55, 36, -10)
            ),
            stringFog.decrypt(
                byteArrayOf(-31, -108, -90, -125, -26, -98, -86, -69, -74, -120, -96, -119, -14, -122),
                byteArrayOf(-106, -5, -44, -24, -128, -14, -59, -52)
            )
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(104, -92, -106, -74, -35, 119, -81, 14),
                byteArrayOf(63, -21, -60, -3, -101, 59, -32, 89)
            ),
            "workflow_id=$workflowId"
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-68, 60, 74, 17, 74, -67, -46, -126),
                byteArrayOf(-21, 115, 24, 90, 12, -15, -99, -43)
            ),
            "mode=$modelDir"
        )
        // A null room logs "room_no=" with an empty value rather than failing.
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-46, 35, -17, -114, 62, 37, -51, 84),
                byteArrayOf(-123, 108, -67, -59, 120, 105, -126, 3)
            ),
            "room_no=" + (config.room?.roomId ?: "")
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-23, 17, 100, -116, -128, -57, -16, -125),
                byteArrayOf(-66, 94, 54, -57, -58, -117, -65, -44)
            ),
            "channel_id=$channelId"
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-88, 109, -65, -80, 91, 122, -20, -14),
                byteArrayOf(-1, 34, -19, -5, 29, 54, -93, -91)
            ),
            "source_lang=" + config.sourceLang
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(87, 86, -81, 37, 57, -35, -43, -36),
                byteArrayOf(0, 25, -3, 110, 127, -111, -102, -117)
            ),
            "target_lang=" + config.targetLang
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-21, -6, -33, -2, -53, -87, 93, 118),
                byteArrayOf(-68, -75, -115, -75, -115, -27, 18, 33)
            ),
            "sample_rate=" + config.sampleRate
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(115, -118, -4, 80, 17, 102, 68, 24),
                byteArrayOf(36, -59, -82, 27, 87, 42, 11, 79)
            ),
            "channel_num=" + config.channelNum
        )
        // A null defaultMode logs an empty value, matching the room and scenario lines.
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(0, 46, -114, 32, -51, -74, 74, -60),
                byteArrayOf(87, 97, -36, 107, -117, -6, 5, -109)
            ),
            "translation_mode=" + (config.defaultMode?.name ?: "")
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(45, 11, 67, -101, 26, -122, 2, -5),
                byteArrayOf(122, 68, 17, -48, 92, -54, 77, -84)
            ),
            "scenario=" + (config.scenario?.name ?: "")
        )
        // token_ready is true only when ConfigProvider.getToken() contains at least one
        // non-whitespace character. A blank token of only spaces logs false.
        val sb = StringBuilder()
        sb.append("token_ready=")
        sb.append(!ConfigProvider.getToken().isBlank())
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(3, 13, -109, -7, 114, 58, -19, -18),
                byteArrayOf(84, 66, -63, -78, 52, 118, -94, -71)
            ),
            sb.toString()
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-43, 94, 10, -94, 95, -59, -41, -20),
                byteArrayOf(-126, 17, 88, -23, 25, -119, -104, -69)
            ),
            "device_model=" + Build.MODEL
        )
        // Records the calling thread's name, so the log shows which thread opened the session.
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(52, 114, 126, -105, 17, 122, -44, 73),
                byteArrayOf(99, 61, 44, -36, 87, 54, -101, 30)
            ),
            "thread_name=" + Thread.currentThread().name
        )
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(-20, -15, 126, 6, 43, 34, -80, -92),
                byteArrayOf(-69, -66, 44, 77, 109, 110, -1, -13)
            ),
            "network_type=" + sdkDiagnosisManager.currentNetworkType()
        )
        // Stamped at the very end, after all earlier lines have been written, using dateFormat
        // rather than the dirFormat used for the ids and folder.
        sdkDiagnosisManager.logWorkflow(
            extraParams6,
            stringFog.decrypt(
                byteArrayOf(29, -77, -69, -125, 97, 35, -27, -107),
                byteArrayOf(74, -4, -23, -56, 39, 111, -86, -62)
            ),
            "current_time=" + sdkDiagnosisManager.dateFormat.format(Date())
        )
    }
}
