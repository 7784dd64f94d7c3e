/*
 * Writes SDK diagnostic messages to log files under a root directory and mirrors each message to
 * Logcat while console output is on. init picks a writable external files directory, falling back
 * to internal filesDir, then creates an sdk_diagnosis subdirectory, starts a background cleanup of
 * old entries and writes a startup block once per process. The log methods send lines to the
 * global SDK log, to a bound workflow's files, or to paths carried in an extra-params map, and
 * every write goes through appendLine, which rotates and appends under the object's monitor. The
 * enabled flag, console flag, root path and workflow binding are volatile fields read on each
 * call. Before init the root path is empty, so root-level files are skipped, while bound-workflow
 * and map-supplied paths are still written.
 */
package co.rendania.offlinesdk.diagnosis

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import app.files.FileNameComparator
import co.rendania.translation.StringFogHelper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object SdkDiagnosisManager {

    // file name
    @JvmField
    val SDK_LOG_FILE = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * Default workflow log name. bindLingCastWorkflow uses it for a null or blank name, and
     * clearLingCastWorkflow restores it.
     */
    @JvmField
    val WORKFLOW_LOG_FILE = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * The same network log name is used inside the bound workflow directory and, when none is
     * bound, inside the root directory.
     */
    @JvmField
    val NETWORK_LOG_FILE = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
    // A new formatter per read: SimpleDateFormat is not thread-safe and every thread logs here
    val dateFormat: SimpleDateFormat get() = SimpleDateFormat(
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(57, -24, -111, -108, 61, 24, -78, -116, 36, -11, -56, -91, 88, 111, -110, -52, 122, -30, -101, -61, 67, 6, -84),
            byteArrayOf(64, -111, -24, -19, 16, 85, -1, -95)
        ),
        Locale.getDefault()
    )
    /**
     * Unlike dateFormat, this formatter is created once and the single instance is shared.
     */
    val dirFormat = SimpleDateFormat(
        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
        Locale.getDefault()
    )


    /**
     * The EXTRA_ keys below are looked up in the extraParams maps: the workflow-log key by
     * logWorkflow, the workflow-dir key by workflowDir and createAudioDumpStream, and the
     * network-log key by logNetwork.
     */
    @JvmField
    val EXTRA_WORKFLOW_ID =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-1, 29, -66, 100, -91, 104, 11, 17, -24, 43, -88, 108, -71, 108, 30, 20, -12, 3, -128, 106, -81),
            byteArrayOf(-101, 116, -33, 3, -53, 7, 120, 120)
        )
    @JvmField
    val EXTRA_WORKFLOW_DIR =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-75, -25, -15, 24, -85, 6, -57, -109, -94, -47, -25, 16, -73, 2, -46, -106, -66, -7, -49, 27, -84, 27),
            byteArrayOf(-47, -114, -112, 127, -59, 105, -76, -6)
        )
    @JvmField
    val EXTRA_WORKFLOW_LOG =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-16, -107, 121, 106, -5, 122, -30, 108, -25, -93, 111, 98, -25, 126, -9, 105, -5, -117, 71, 97, -6, 114),
            byteArrayOf(-108, -4, 24, 13, -107, 21, -111, 5)
        )
    @JvmField
    val EXTRA_NETWORK_LOG =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(113, 42, 90, 22, 11, 6, -7, 76, 102, 28, 85, 20, 17, 30, -27, 87, 126, 28, 87, 30, 2),
            byteArrayOf(21, 67, 59, 113, 101, 105, -118, 37)
        )
    @JvmField
    val EXTRA_CHANNEL_ID =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(75, -43, 91, 28, 110, -64, 89, -117, 92, -29, 89, 19, 97, -63, 68, -121, 67, -29, 83, 31),
            byteArrayOf(47, -68, 58, 123, 0, -81, 42, -30)
        )

    /**
     * Age limit for cleanup. 4 days gives a cutoff 345,600,000 ms before the current time.
     */
    private const val RETENTION_DAYS = 4
    /**
     * 10 MiB, which is 10,485,760 bytes. The limit applies only to files that pass the name-suffix
     * check in rotateIfNeeded.
     */
    private const val WORKFLOW_LOG_MAX_SIZE = 10 * 1024 * 1024

    /**
     * Empty until init runs with enabled true, and reset to empty by init(enabled = false). While
     * it is empty, root-level log files are skipped.
     */
    @Volatile
    private var rootDirPath: String = ""

    fun currentRootDir(): String = rootDirPath

    /** The bound session's workflow directory; empty when no session is bound. */
    fun currentWorkflowDir(): String = workflowDirPath

    fun isEnabled(): Boolean = enabled

    fun isConsoleEnabled(): Boolean = consoleEnabled

    /**
     * Returns null when logging is disabled, init has not set a root, or the directory no longer
     * exists or has been replaced by a plain file.
     */
    fun currentRootDirectory(): File? {
        if (!enabled || rootDirPath.isBlank()) return null
        val dir = File(rootDirPath)
        return if (dir.exists() && dir.isDirectory) dir else null
    }

    /** 仅返回 SDK 全局日志文件（非 LingCast workflow 日志）。 */
    fun sdkLogFile(): File? {
        val rootDir = currentRootDirectory() ?: return null
        return File(rootDir, SDK_LOG_FILE).takeIf { it.exists() && it.isFile }
    }

    /** 返回最近修改的 workflow 目录下的全部文件。 */
    fun latestWorkflowShareableFiles(): List<File> {
        // Picks the direct subdirectory with the largest lastModified. On a tie, maxByOrNull keeps
        // the first one in listFiles order. A null listing gives an empty list.
        val rootDir = currentRootDirectory() ?: return emptyList()
        val latestWorkflowDir = rootDir.listFiles()
            ?.filter { it.isDirectory }
            ?.maxByOrNull { it.lastModified() }
            ?: return emptyList()
        // Only plain files directly inside that directory are returned, not nested directories,
        // sorted by FileNameComparator.
        return latestWorkflowDir.listFiles()
            ?.filter { it.isFile }
            ?.sortedWith(FileNameComparator())
            ?: emptyList()
    }

    /**
     * Only flips the flag. Enabling after init(enabled = false) leaves rootDirPath empty, so the
     * SDK log stays skipped until init runs again.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setConsoleEnabled(value: Boolean) {
        consoleEnabled = value
    }

    /**
     * Lets at most one cleanup thread run at a time. The thread clears it in its finally block, so
     * a later init can schedule another pass.
     */
    private val cleanupRunning = AtomicBoolean(false)
    /**
     * Makes sure the startup block is written once per process, even when init is called
     * repeatedly.
     */
    private val startupLogged = AtomicBoolean(false)
    @Volatile
    private var enabled: Boolean = true
    @Volatile
    private var consoleEnabled: Boolean = true
    /**
     * Empty means no workflow is bound. logLingCast and logLingCastNetwork then fall back to files
     * in the root directory.
     */
    @Volatile
    private var workflowDirPath: String = ""
    @Volatile
    private var workflowLogFileName: String =
        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * Application context saved by init for currentNetworkType. It stays null until init is
     * called.
     */
    @Volatile
    private var appContext: Context? = null

    fun bindLingCastWorkflow(dirPath: String?, logFileName: String? = null) {
        // Trims whitespace and trailing slashes, so " /a/b/ " becomes "/a/b". A null or "/" input
        // becomes empty, which counts as unbound. The directory is not created here; appendLine
        // makes the parent on the first write.
        workflowDirPath = dirPath?.trim()?.trimEnd('/').orEmpty()
        workflowLogFileName = logFileName?.trim()?.takeIf { it.isNotEmpty() } ?: WORKFLOW_LOG_FILE
    }

    fun clearLingCastWorkflow() {
        workflowDirPath = ""
        workflowLogFileName = WORKFLOW_LOG_FILE
    }

    /**
     * Sets the flags and context first, so a disabled init still stores appContext. It returns
     * before the startup block and does not consume startupLogged.
     */
    fun init(
        context: Context,
        enabled: Boolean = true,
        consoleEnabled: Boolean = true,
    ) {
        this.enabled = enabled
        this.consoleEnabled = consoleEnabled
        appContext = context.applicationContext
        if (!enabled) {
            rootDirPath = ""
            return
        }
        // getExternalFilesDir may return null or throw. runCatching turns both cases into null,
        // which selects filesDir.
        val externalDir = runCatching { context.getExternalFilesDir(null) }.getOrNull()

        // 外部目录可写时使用，否则退回内部 filesDir
        val selected = externalDir?.takeIf { base ->
            runCatching {
                if (!base.exists()) base.mkdirs()
                val probe = File(
                    base,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-47, -124, 11, -15, -91, -7, -113, 111, -104, -103, 0, -23, -109, -18, -71, 126, -115, -104, 13, -1),
                        byteArrayOf(-1, -9, 111, -102, -6, -99, -26, 14)
                    )
                )
                // Writing one byte in append mode proves the directory is writable. Any exception
                // on the way, including an open failing after mkdirs did not create the directory,
                // yields false and falls back to filesDir.
                FileOutputStream(probe, true).use { fos -> fos.write(0) }
                // The probe file is removed again, and the result of delete is not checked.
                probe.delete()
                true
            }.getOrDefault(false)
        } ?: context.filesDir

        // ensureDir does not report a mkdirs failure. Later write failures are caught and logged
        // in appendLine.
        rootDirPath = ensureDir(selected.absolutePath + "/sdk_diagnosis")
        // Runs on every enabled init, but is skipped while an earlier cleanup thread is still
        // running.
        scheduleCleanup(File(rootDirPath))

        // Because rootDirPath is already set, these logSdk calls reach the SDK log file as well as
        // the console.
        if (startupLogged.compareAndSet(false, true)) {
            logSdk(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(-55, -112, 5), byteArrayOf(-102, -44, 78, -53, 91, 9, -42, -4)),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-29, -12, -35, -90, -56, -64, -57, 126, -107, -23, -77, -34, -90, -77, -35, 117, -112, -23, -77, -49, -76, -78, -64, 26, -29, -12, -35, -90, -56),
                    byteArrayOf(-34, -55, -32, -101, -11, -32, -108, 58)
                )
            )
            // Each line below records one device or process property. The value labelled
            // process_name holds context.packageName.
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "device_model=${Build.MODEL}")
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "manufacturer=${Build.MANUFACTURER}")
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "os_version=Android ${Build.VERSION.RELEASE}")
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "api_level=${Build.VERSION.SDK_INT}")
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "${Build.SUPPORTED_ABIS.firstOrNull().orEmpty()}")
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "process_name=${context.packageName}")
            logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "log_root_dir=$rootDirPath")
            logSdk(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-31, 109, -110, 82, -114, 100, -77, -91, -105, 112, -4, 42, -32, 23, -87, -82, -110, 112, -3, 42, -14, 0, -71, -63, -31, 109, -110, 82, -114),
                    byteArrayOf(-36, 80, -81, 111, -77, 68, -32, -31)
                )
            )
        }
    }

    /**
     * The short level helpers route through logLingCast, so they follow the workflow binding and
     * its root fallback.
     */
    fun d(tag: String, message: String) = logLingCast(tag, message, 'D')
    fun i(tag: String, message: String) = logLingCast(tag, message, 'I')
    fun w(tag: String, message: String, throwable: Throwable? = null) = logLingCast(tag, message, 'W', throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = logLingCast(tag, message, 'E', throwable)

    /**
     * Returns the default constant, not the name currently bound through bindLingCastWorkflow.
     */
    fun workflowLogName(): String = WORKFLOW_LOG_FILE

    /**
     * The console output happens regardless of the enabled flag. The file is written only when
     * logging is enabled and a root directory exists.
     */
    fun logSdk(tag: String, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToConsole(tag, formatted, level, throwable)
        if (!enabled || rootDirPath.isEmpty()) return
        appendLine(File(rootDirPath, SDK_LOG_FILE), formatLine(level, tag, formatted))
    }

    /**
     * The target is chosen in order: the bound workflow file, then the root SDK log, then nothing.
     * For example, with "/w" bound and the default name, the line goes to /w/WORKFLOW_LOG_FILE.
     */
    fun logLingCast(tag: String, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToConsole(tag, formatted, level, throwable)
        if (!enabled) return
        val workflowFile = when {
            workflowDirPath.isEmpty() -> null
            else -> File(workflowDirPath, workflowLogFileName)
        }
        val target = workflowFile ?: if (rootDirPath.isNotEmpty()) File(rootDirPath, SDK_LOG_FILE) else null
        if (target != null) {
            appendLine(target, formatLine(level, tag, formatted))
        }
    }

    /**
     * Follows the same fallback as logLingCast but uses NETWORK_LOG_FILE in both places. The file
     * line carries a fixed tag instead of a caller tag.
     */
    fun logLingCastNetwork(message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToConsole(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-5, 65, 34, 80, -29, 5, -125, 7)),
            formatted,
            level,
            throwable
        )
        if (!enabled) return
        val networkFile = when {
            workflowDirPath.isEmpty() -> null
            else -> File(workflowDirPath, NETWORK_LOG_FILE)
        }
        val target = networkFile ?: if (rootDirPath.isNotEmpty()) File(rootDirPath, NETWORK_LOG_FILE) else null
        if (target != null) {
            appendLine(
                target,
                formatLine(
                    level,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(33, -65, -41, -86, 112, -124, 120),
                        byteArrayOf(111, -6, -125, -3, 63, -42, 51, 44)
                    ),
                    formatted
                )
            )
        }
    }

    /**
     * The target path comes from the map. A missing or non-String value returns right after the
     * console output, and the enabled flag is the only global state checked.
     */
    fun logWorkflow(
        extraParams: Map<String, Any?>,
        tag: String,
        message: String,
        level: Char = 'I',
        throwable: Throwable? = null,
    ) {
        val formatted = formatMessage(message, throwable)
        logToConsole(tag, formatted, level, throwable)
        if (!enabled) return
        val workflowLogPath = extraParams[EXTRA_WORKFLOW_LOG] as? String
        val target = File(workflowLogPath?:return)
        appendLine(target, formatLine(level, tag, formatted))
    }

    /**
     * Works like logWorkflow, but reads the network-log key and uses a fixed tag.
     */
    fun logNetwork(
        extraParams: Map<String, Any?>,
        message: String,
        level: Char = 'I',
        throwable: Throwable? = null,
    ) {
        val formatted = formatMessage(message, throwable)
        logToConsole(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-42, 13, -73, 66, 51, 92, -26, -30)),
            formatted,
            level,
            throwable
        )
        if (!enabled) return
        val networkLogPath = extraParams[EXTRA_NETWORK_LOG] as? String
        val target = File(networkLogPath?:return)
        appendLine(
            target,
            formatLine(
                level,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-42, -63, -7, 95, 64, 127, 18),
                    byteArrayOf(-104, -124, -83, 8, 15, 45, 89, 119)
                ),
                formatted
            )
        )
    }

    /**
     * Falls back to rootDirPath, which is empty before an enabled init.
     */
    fun workflowDir(extraParams: Map<String, Any?>): String {
        return extraParams[EXTRA_WORKFLOW_DIR] as? String ?: rootDirPath
    }

    /**
     * The caller owns the returned stream and must close it. FileOutputStream without append
     * truncates any existing dump file. sampleRate and channelNum are only recorded in the log
     * line.
     */
    fun createAudioDumpStream(
        extraParams: Map<String, Any>,
        fileName: String,
        sampleRate: Int = 0,
        channelNum: Int = 0,
    ): FileOutputStream? {
        if (!enabled) return null
        val workflowDir = extraParams[EXTRA_WORKFLOW_DIR] as? String ?: return null
        return try {
            val dumpFile = File(workflowDir, fileName)
            dumpFile.parentFile?.mkdirs()
            // The "created" line is logged before the stream opens. If the open then throws, both
            // this line and the failure warning appear in the workflow log.
            logWorkflow(
                extraParams,
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(51, -92, -54, -19, 106, 98, -55, 71)),
                "audio dump created path=${dumpFile.absolutePath} sample_rate=$sampleRate channels=$channelNum format=s16le"
            )
            FileOutputStream(dumpFile)
        } catch (throwable: Exception) {
            logWorkflow(
                extraParams,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-122, -52, -122, -65, -55, -123, 11, -105),
                    byteArrayOf(-47, -125, -44, -12, -113, -55, 68, -64)
                ),
                "createAudioDumpStream($fileName) failed: ${throwable.message}",
                'W'
            )
            null
        }
    }

    /**
     * Writes content exactly as given, with no timestamp or level. Rotation still applies to it.
     */
    fun appendManagedLogLine(path: String, content: String) {
        if (!enabled || path.isBlank()) return
        appendLine(File(path), content)
    }

    /**
     * Produces "<timestamp> <level> <tag>: <message>". For example, level 'W' and tag "Net" give
     * "... W Net: msg".
     */
    fun formatLine(level: Char, tag: String, message: String): String {
        return "${dateFormat.format(Date())} $level $tag: $message"
    }

    /**
     * The stack trace goes on the lines after the message, so one logged entry can span several
     * file lines.
     */
    fun formatMessage(message: String, throwable: Throwable?): String {
        return if (throwable == null) message else "$message\n${throwable.stackTraceToString()}"
    }

    /**
     * Transports are checked in order: Wi-Fi first, then cellular, then Ethernet. A network with
     * several transports reports the first match. A null capabilities object means there is no
     * active network.
     */
    fun currentNetworkType(): String {
        val context = appContext ?: return StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-21, -55, -76, 10, 106, 115, 78),
            byteArrayOf(-66, -121, -1, 68, 37, 36, 0, -80)
        )
        val cm = context.getSystemService(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(125, -50, -11, -71, 83, -13, 103, 112, 104, -56, -17, -82),
                byteArrayOf(30, -95, -101, -41, 54, -112, 19, 25)
            )
        ) as? ConnectivityManager
            ?: return StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-94, 107, 80, -58, 39, 24, 23, 0))
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            ?: return StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-50, 15, -94, -51, -9, 59, -2, 33))
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-15, 44, -41, 25, 40, -45, -105, -26))
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(74, -49, 17, 23, 126, 72, 117, -13))
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-109, -90, 123, -24, -64, 75, 119, 88))
            else -> StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-126, 116, 95, 49, -101, -128, 27, -40))
        }
    }

    /**
     * Returns the absolute path even when mkdirs fails.
     */
    fun ensureDir(path: String): String {
        val dir = File(path)
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * Creates an empty file and its parent directories. Failures go straight to Log.w, so
     * consoleEnabled does not suppress them.
     */
    fun touch(path: String) {
        if (!enabled || path.isBlank()) return
        val file = File(path)
        try {
            file.parentFile?.mkdirs()
            if (!file.exists()) file.createNewFile()
        } catch (e: Exception) {
            Log.w(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(49, -94, -126, -103, 42, -90, -35, -76, 13, -75, -128, -82, 14, -90, -44, -69, 5, -93, -101),
                    byteArrayOf(98, -58, -23, -35, 67, -57, -70, -38)
                ),
                "touch failed: ${file.absolutePath}",
                e
            )
        }
    }

    fun appendLine(file: File, content: String) {
        try {
            file.parentFile?.mkdirs()
            // Counts the UTF-8 bytes plus one for the newline. For example, "abc" counts as 4 and
            // "é" counts as 3.
            val contentSize = content.toByteArray(Charsets.UTF_8).size + 1L
            // Locking the object keeps the size check, the rename and the append together across
            // threads in this process, so two writers cannot both rotate or interleave around a
            // rename.
            synchronized(this) {
                rotateIfNeeded(file, contentSize)
                file.appendText(content + "\n")
            }
        } catch (e: Exception) {
            Log.w(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-80, -17, 78, -48, -11, -104, -31, 123, -116, -8, 76, -25, -47, -104, -24, 116, -124, -18, 87),
                    byteArrayOf(-29, -117, 37, -108, -100, -7, -122, 21)
                ),
                "appendLine failed: ${file.absolutePath}",
                e
            )
        }
    }

    private fun scheduleCleanup(rootDir: File) {
        if (!cleanupRunning.compareAndSet(false, true)) return
        // As a daemon thread, it does not keep the process alive. Throwable is caught so a cleanup
        // error only produces a warning.
        thread(
            isDaemon = true,
            name = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(20, -55, 93, -125, -97, -116, -126, 34, 4, -63, 83, -49, -99, -106, -107),
                byteArrayOf(103, -83, 54, -82, -13, -29, -27, 15)
            )
        ) {
            try {
                deleteExpiredLogs(rootDir)
            } catch (t: Throwable) {
                Log.w(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(89, 70, -26, 51, -70, 103, -60, -54, 101, 81, -28, 4, -98, 103, -51, -59, 109, 71, -1),
                        byteArrayOf(10, 34, -115, 119, -45, 6, -93, -92)
                    ),
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(66, 4, -28, -49, 2, -104, 88, -72, 89, 24, -24, -36, 9, -119, 100, -110, 70, 27, -95, -56, 13, -124, 68, -104, 69),
                        byteArrayOf(33, 104, -127, -82, 108, -19, 40, -3)
                    ),
                    t
                )
            } finally {
                cleanupRunning.set(false)
            }
        }
    }

    // 超出大小时把当前文件改名为 ".1" 备份
    private fun rotateIfNeeded(file: File, nextLineSize: Long) {
        // Only files whose name ends with the configured suffix, ignoring case, are rotated. Other
        // files grow without a limit.
        if (!file.name.endsWith(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(77, -42, 72, 50, 6, 64, -76, -53)),
                ignoreCase = true
            )
        ) return
        // For example, a 10,485,000-byte file plus an 800-byte line gives 10,485,800, which is
        // over the 10,485,760 limit, so the file is rotated before the line is appended.
        val exceeded = !file.exists() || file.length() + nextLineSize > WORKFLOW_LOG_MAX_SIZE
        if (!exceeded) return
        val backup = File(file.parentFile, "${file.name}.1")
        // Only one backup is kept. The previous ".1" file is deleted before the rename, and the
        // next append creates a fresh file.
        if (backup.exists()) backup.delete()
        if (file.exists()) file.renameTo(backup)
    }

    private fun deleteExpiredLogs(rootDir: File) {
        // The 1000L literal makes the product a Long, which avoids Int overflow in the millisecond
        // arithmetic.
        val cutoff = System.currentTimeMillis() - RETENTION_DAYS * 24 * 60 * 60 * 1000L
        rootDir.listFiles()?.forEach { entry ->
            when {
                // A directory is judged by its own lastModified, not by its files' times, and it
                // is removed with all its contents.
                entry.isDirectory && entry.lastModified() < cutoff -> entry.deleteRecursively()
                entry.isFile -> {
                    // A file qualifies by its suffix or by the regex. Files matching neither are
                    // kept regardless of age.
                    val eligible = entry.name.endsWith(
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-82, 5, -94, 38, -39, 98, -74, -17)),
                        ignoreCase = true
                    ) ||
                        entry.name.matches(
                            Regex(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(50, -40, -44, -64, 119, -50, 28, 35)))
                        )
                    if (eligible && entry.lastModified() < cutoff) {
                        entry.delete()
                    }
                }
            }
        }
    }

    /**
     * Any level character other than D, W or E is logged as info.
     */
    private fun logToConsole(tag: String, message: String, level: Char, throwable: Throwable?) {
        if (!consoleEnabled) return
        when (level) {
            'D' -> Log.d(tag, message, throwable)
            'W' -> Log.w(tag, message, throwable)
            'E' -> Log.e(tag, message, throwable)
            else -> Log.i(tag, message, throwable)
        }
    }
}
