/*
 * Works out which offline model packages a language pair and scenario need, reports each package's
 * state, checks that they are usable and downloads the missing ones. The listener entry points
 * queue their work on one prepare thread and report to a TmkOfflineModelDownloadListener on the
 * main thread. downloadPackages runs on the caller's thread and reports to a DownloadCallback. The
 * running flag lets only one download run at a time, and the listener run spreads packages over
 * two pool threads that share a lock-guarded status list. Validation results are cached until a
 * download, cleanup or removal clears them.
 */
package app.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.Scenario
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipException
import javax.net.ssl.SSLException
import kotlin.concurrent.withLock

/**
 * 离线模型包下载器：下载、校验与状态通知的入口。
 *
 * 内部使用：
 * - [PackageIndexStore]：索引加载/保存
 * - [OfflineModelDownloader]：单个模型包下载
 * - [OfflinePackages]：语言到包的映射
 * - [PackageStatusResolver]：包状态判定 + 失败描述
 * - [ModelPackageValidator]：目录与模型包校验
 */
object OfflineModelDownloads {
    /**
     * Builds a Handler on the main looper; it is only reached through mainHandlerLazy, so no
     * handler exists until a background thread first posts.
     */
    private fun createMainHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * Log tag passed as the first argument of every SdkDiagnosisManager.logSdk call in this
     * object.
     */
    private val tag = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(
            -96,
            102,
            31,
            -62,
            22,
            -3,
            -5,
            13,
            -102,
            110,
            57,
            -30,
            20,
            -2,
            -5,
            41,
            -107,
            101,
            21,
            -22,
            21,
            -23,
        ),
        byteArrayOf(
            -12,
            11,
            116,
            -115,
            112,
            -101,
            -105,
            100,
        ),
    )
    /**
     * Lazy, so the Handler is created on the first post from a background thread rather than when
     * the object loads.
     */
    private val mainHandlerLazy = lazy { createMainHandler() }
    /**
     * Runs the action directly; postToMain has already put it on the main thread.
     */
    private fun runOnMain(action: () -> Unit) = action.invoke()
    /**
     * One daemon thread runs the work of downloadInBackground, downloadAsync and
     * downloadWithCallback. Requests therefore queue and run one after another instead of
     * overlapping, and a pending queue does not keep the process alive.
     */
    private val prepareExecutor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -21,
                    -32,
                    -29,
                    63,
                    9,
                    114,
                    -66,
                    -41,
                    -10,
                    -29,
                    -19,
                    63,
                    11,
                    123,
                    -68,
                    -34,
                    -13,
                    -96,
                    -20,
                    125,
                    17,
                    122,
                    -76,
                    -44,
                    -2,
                    -23,
                    -19,
                    96,
                ),
                byteArrayOf(
                    -97,
                    -115,
                    -120,
                    18,
                    102,
                    20,
                    -40,
                    -69,
                ),
            )).apply {
                isDaemon = true
            }
        }
    /**
     * Two daemon threads carry the package tasks of a listener run, so at most two packages
     * transfer at once; further pending packages wait in the pool's queue.
     */
    private val downloadExecutor =
        Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -17,
                    -72,
                    -82,
                    111,
                    68,
                    65,
                    116,
                    117,
                    -14,
                    -69,
                    -96,
                    111,
                    70,
                    72,
                    118,
                    124,
                    -9,
                    -8,
                    -75,
                    35,
                    72,
                    76,
                    115,
                    126,
                    -2,
                ),
                byteArrayOf(
                    -101,
                    -43,
                    -59,
                    66,
                    43,
                    39,
                    18,
                    25,
                ),
            )).apply {
                isDaemon = true
            }
        }
    /**
     * Held for the whole of one download run by either downloadPackagesWithListener or
     * downloadPackages. A second run started meanwhile is refused, not queued. Each run's finally
     * resets it.
     */
    private val running = AtomicBoolean(false)
    /**
     * The downloader of the run in progress; it is set just before the run's try block and set
     * back to null in its finally, so it is null between runs.
     */
    @Volatile
    internal var activeSession: OfflineModelDownloader? = null
    /**
     * Results of validatePackages, keyed by everything that call reads. The cache is emptied after
     * every download run, every cleanup and every package removal, so results computed before
     * those file changes are not reused.
     */
    private val validationCache = ConcurrentHashMap<ReadinessCacheKey, BaseState>()

    /**
     * Fingerprint of one package for the cache key: name, version, whether the final directory
     * exists, and its modification time (File.lastModified gives 0 when it is missing). For
     * example, package x at version 3 that is not on disk gives x:3:false:0.
     */
    private fun describePackage(pkg: OfflineModelPackage): String =
        "${pkg.name}:${pkg.version}:${pkg.finalDir.exists()}:${pkg.finalDir.lastModified()}"

    // ==================== 1. 下载入口 ====================

    fun downloadInBackground(
        context: Context,
        sourceLang: String,
        targetLang: String,
        baseDir: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        listener: TmkOfflineModelDownloadListener?,
    ) {
        // Only the application context is kept, so an Activity passed in is not held by the queued
        // task.
        val appContext = context.applicationContext
        // Returns at once. Collecting and downloading run later on the prepare thread, and the
        // results reach the listener on the main thread.
        prepareExecutor.execute {
            prepareAndDownload(
                context = appContext,
                baseDir = baseDir,
                sourceLang = sourceLang,
                targetLang = targetLang,
                scenario = scenario,
                needMt = needMt,
                needTts = needTts,
                listener = listener,
            )
        }
    }

    /**
     * Unlike downloadInBackground, this takes no language pair: it downloads every package that
     * OfflinePackages.collectAllPackages finds under the root.
     */
    fun downloadAsync(
        context: Context,
        baseDir: String?,
        listener: TmkOfflineModelDownloadListener?,
    ) {
        val appContext = context.applicationContext
        prepareExecutor.execute { downloadExistingPackages(appContext, baseDir, listener) }
    }

    /**
     * Only checks and never downloads: the callback gets true when every needed package validates,
     * and it is called on the main thread.
     */
    fun downloadWithCallback(
        context: Context,
        sourceLang: String,
        targetLang: String,
        baseDir: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        callback: (Boolean) -> Unit,
    ) {
        val appContext = context.applicationContext
        prepareExecutor.execute {
            validateAndNotify(appContext, sourceLang, targetLang, baseDir, scenario, needMt, needTts, callback)
        }
    }

    private fun prepareAndDownload(
        context: Context,
        baseDir: String?,
        sourceLang: String,
        targetLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        listener: TmkOfflineModelDownloadListener?,
    ) {
        // resolveBaseDir creates the directory if needed, so the package lookup always gets an
        // existing root or at least one that mkdirs was asked to create.
        val root = resolveBaseDir(context, baseDir)
        val packages =
            OfflinePackages.collectScenarioPackages(
                baseDir = root,
                lang = sourceLang,
                targetLang = targetLang,
                scenario = scenario,
                offlineTranslationEnabled = needMt,
                offlineTtsEnabled = needTts,
            )
        // Blocks the prepare thread until every package task has ended, so any request queued
        // behind this one waits for the whole run.
        downloadPackagesWithListener(root, packages, listener)
    }

    private fun downloadExistingPackages(
        context: Context,
        baseDir: String?,
        listener: TmkOfflineModelDownloadListener?,
    ) {
        // Same orchestration as prepareAndDownload, but over all known packages under the root.
        val root = resolveBaseDir(context, baseDir)
        downloadPackagesWithListener(root, OfflinePackages.collectAllPackages(root), listener)
    }

    private fun validateAndNotify(
        context: Context,
        sourceLang: String,
        targetLang: String,
        baseDir: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        callback: (Boolean) -> Unit,
    ) {
        // Runs the disk checks here, off the main thread. Only the boolean answer is posted back.
        val ready = hasValidModels(context, sourceLang, targetLang, baseDir, scenario, needMt, needTts)
        postToMain { callback(ready) }
    }

    // ==================== 2. 状态 / 结果查询 ====================

    fun hasValidModels(
        context: Context,
        sourceLang: String,
        targetLang: String,
        baseDir: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
    ): Boolean {
        // Synchronous and does file I/O on the caller's thread; the result may come from
        // validationCache when nothing in the cache key has changed.
        val root = resolveBaseDir(context, baseDir)
        val packages =
            OfflinePackages.collectScenarioPackages(
                baseDir = root,
                lang = sourceLang,
                targetLang = targetLang,
                scenario = scenario,
                offlineTranslationEnabled = needMt,
                offlineTtsEnabled = needTts,
            )
        // Only ValidationSuccess counts as ready; any ValidationFailure, for a missing directory
        // or for one unready package, gives false.
        return validatePackages(root, packages, sourceLang, targetLang, scenario, needMt, needTts) is ValidationSuccess
    }

    /**
     * Same checks as hasValidModels, but returns the full state so callers can read the failure
     * path and message, and it logs how long validation took.
     */
    fun validateModels(
        context: Context,
        sourceLang: String,
        targetLang: String,
        baseDir: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
    ): BaseState {
        val root = resolveBaseDir(context, baseDir)
        val packages =
            OfflinePackages.collectScenarioPackages(
                baseDir = root,
                lang = sourceLang,
                targetLang = targetLang,
                scenario = scenario,
                offlineTranslationEnabled = needMt,
                offlineTtsEnabled = needTts,
            )
        val startTime = System.currentTimeMillis()
        val result = validatePackages(root, packages, sourceLang, targetLang, scenario, needMt, needTts)
        // Elapsed wall-clock time, which includes a cache hit; a hit takes no disk checks beyond
        // building the cache key.
        val durationMs = System.currentTimeMillis() - startTime
        // The logged result is one of two fixed words chosen only by whether the state is
        // ValidationSuccess.
        SdkDiagnosisManager.logSdk(
            tag,
            "offline model validation durationMs=$durationMs result=${if (result is ValidationSuccess) StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    12,
                    -101,
                    81,
                    -13,
                    -107,
                    15,
                    -5,
                ),
                byteArrayOf(
                    127,
                    -18,
                    50,
                    -112,
                    -16,
                    124,
                    -120,
                    -17,
                ),
            ) else StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    46,
                    11,
                    30,
                    -84,
                    -93,
                    19,
                    -12,
                ),
                byteArrayOf(
                    72,
                    106,
                    119,
                    -64,
                    -42,
                    97,
                    -111,
                    80,
                ),
            )
            }",
        )
        return result
    }

    /**
     * Reports each needed package's current state without downloading anything.
     */
    fun loadPackageInfos(
        context: Context,
        sourceLang: String,
        targetLang: String,
        baseDir: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
    ): ArrayList<TmkOfflineModelPackageInfo> {
        val root = resolveBaseDir(context, baseDir)
        // One index store is shared by every package in this call.
        val index = PackageIndexStore(root)
        val packages =
            OfflinePackages.collectScenarioPackages(
                baseDir = root,
                lang = sourceLang,
                targetLang = targetLang,
                scenario = scenario,
                offlineTranslationEnabled = needMt,
                offlineTtsEnabled = needTts,
            )
        // The list keeps the order that collectScenarioPackages returned.
        return ArrayList(packages.map { it.toPackageInfo(checkPackageState(root, index, it)) })
    }

    /**
     * Checks one named directory directly under the root with ModelPackageValidator, bypassing the
     * index, the base-version check and validationCache.
     */
    fun isPackageReady(
        context: Context,
        name: String,
        baseDir: String?,
    ): Boolean {
        val root = File(resolveBaseDir(context, baseDir), name)
        // Whether checkDirectory also requires a nested model depends only on whether name equals
        // one fixed name.
        val needsNestedModel = name != StringFogHelper.fogImpl.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -49,
                -5,
                -117,
                -47,
                -92,
                30,
                -28,
                -77,
            ),
        )
        // Only READY counts: a missing, empty or incomplete directory gives false.
        return ModelPackageValidator.checkDirectory(root, needsNestedModel) == DownloadPhase.READY
    }

    // ==================== 3. 核心下载编排 ====================

    private fun downloadPackagesWithListener(
        root: File,
        packages: List<OfflineModelPackage>,
        listener: TmkOfflineModelDownloadListener?,
    ) {
        // Atomic test-and-set. If another run holds the flag, this call reports busy on the main
        // thread and returns before its try block, so it leaves the flag with the run that owns
        // it.
        if (!running.compareAndSet(false, true)) {
            postToMain { notifyBusy(listener) }
            return
        }
        // Per-run objects. The lock guards statusSnapshot, which the pool threads, the progress
        // dispatcher and this thread all change or read.
        val index = PackageIndexStore(root)
        val downloader = OfflineModelDownloader(root)
        val lock = ReentrantLock()
        // Initial state of every package, in the caller's order. updatePackageInfo later replaces
        // entries by packageKey, so the list keeps its size and order for the whole run.
        val statusSnapshot =
            packages.map { pkg ->
                pkg.toPackageInfo(checkPackageState(root, index, pkg))
            }.toMutableList()

        // Published for the life of the run. The cancelled flag is reset so a cancel left over
        // from an earlier run does not stop this one.
        activeSession = downloader
        downloader.cancelled.set(false)
        try {
            // If the index records a base other than the current download base, all download state
            // is wiped and a cancel event is sent. The return still passes through finally, which
            // frees running.
            if (abortWithListener(root, index, listener)) return
            // First listener update of a run: the whole list with each package's state before any
            // transfer.
            postToMain { notifyPackageInfosSnapshot(listener, lock, statusSnapshot) }

            // Packages already READY in the snapshot are skipped; the rest are ordered by
            // PackageFlagComparator, and that order fixes the positions reported to the listener.
            val pending =
                packages
                    .filterIndexed { idx, _ -> lock.withLock { statusSnapshot[idx].state != TmkOfflineModelPackageState.READY } }
                    .sortedWith(PackageFlagComparator())
            // 1-based position of each pending package, reported as its index out of total. For
            // example, three pending packages get 1, 2 and 3 with total 3.
            val flagIndexByName = pending.mapIndexed { idx, pkg -> pkg.name to idx + 1 }.toMap()
            val total = pending.size
            // Everything was already ready: the listener gets onOfflineModelReady with no download
            // states at all.
            if (total == 0) {
                postToMain { notifyReady(listener) }
                return
            }

            // anyFailed is set by the first task that fails or is interrupted; tasks that start
            // later see it and skip their package. cancelledFlag is set only for an interruption.
            val anyFailed = AtomicBoolean(false)
            val cancelledFlag = AtomicBoolean(false)
            // Each task counts down once in its finally, whether it downloaded, skipped or failed,
            // so the await below returns only after every task has ended.
            val latch = CountDownLatch(total)
            for (pkg in pending) {
                downloadExecutor.execute {
                    downloadSinglePackage(
                        flagIndexByName = flagIndexByName,
                        pkg = pkg,
                        anyFailed = anyFailed,
                        root = root,
                        index = index,
                        total = total,
                        downloader = downloader,
                        cancelledFlag = cancelledFlag,
                        latch = latch,
                        lock = lock,
                        statusSnapshot = statusSnapshot,
                        listener = listener,
                    )
                }
            }
            // The prepare thread blocks here. If that thread is interrupted, control goes to the
            // InterruptedException branch below.
            latch.await()
            // An interruption marks still-active packages CANCELLED and sends a cancel event. A
            // clean finish sends ready. After a failure nothing more is sent, because the failing
            // task has already reported its error.
            if (cancelledFlag.get()) {
                cancelActive(lock, statusSnapshot, listener)
                postToMain { notifyCancelled(listener) }
            } else if (!anyFailed.get()) {
                postToMain { notifyAllReady(listener) }
            }
        } catch (e: InterruptedException) {
            // The wait itself was interrupted: logged as a warning, and packages still downloading
            // or unzipping are marked CANCELLED before a finished event.
            SdkDiagnosisManager.logSdk(
                tag,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        31,
                        63,
                        -110,
                        -25,
                        44,
                        -83,
                        -39,
                        116,
                        29,
                        54,
                        -112,
                        -18,
                        41,
                        -29,
                        -40,
                        59,
                        7,
                        55,
                        -104,
                        -28,
                        36,
                        -89,
                        -100,
                        55,
                        17,
                        55,
                        -105,
                        -18,
                        41,
                        -81,
                        -39,
                        48,
                    ),
                    byteArrayOf(
                        112,
                        89,
                        -12,
                        -117,
                        69,
                        -61,
                        -68,
                        84,
                    ),
                ),
                'W',
                e,
            )
            cancelActive(lock, statusSnapshot, listener)
            postToMain { notifyFinished(listener) }
        } catch (e: Exception) {
            // Any other exception thrown on this thread, for example while reading the index, is
            // logged as an error and reported through mapExceptionToCode.
            SdkDiagnosisManager.logSdk(
                tag,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -127,
                        13,
                        115,
                        84,
                        -42,
                        -105,
                        11,
                        -17,
                        -125,
                        4,
                        113,
                        93,
                        -45,
                        -39,
                        10,
                        -96,
                        -103,
                        5,
                        121,
                        87,
                        -34,
                        -99,
                        78,
                        -87,
                        -113,
                        2,
                        121,
                        93,
                        -37,
                    ),
                    byteArrayOf(
                        -18,
                        107,
                        21,
                        56,
                        -65,
                        -7,
                        110,
                        -49,
                    ),
                ),
                'E',
                e,
            )
            val (code, message) = mapExceptionToCode(e)
            postToMain { notifyErrorOnMain(listener, code, message) }
        } finally {
            // Runs on every exit path: files may have changed, so the cache is emptied; then the
            // session is cleared; running is freed last, so a new run cannot start before this
            // cleanup.
            validationCache.clear()
            activeSession = null
            running.set(false)
        }
    }

    private fun downloadSinglePackage(
        flagIndexByName: Map<String, Int>,
        pkg: OfflineModelPackage,
        anyFailed: AtomicBoolean,
        root: File,
        index: PackageIndexStore,
        total: Int,
        downloader: OfflineModelDownloader,
        cancelledFlag: AtomicBoolean,
        latch: CountDownLatch,
        lock: ReentrantLock,
        statusSnapshot: MutableList<TmkOfflineModelPackageInfo>,
        listener: TmkOfflineModelDownloadListener?,
    ) {
        try {
            // Falls back to 0 when the name is missing from the map.
            val flagIndex = flagIndexByName[pkg.name] ?: 0
            // Another package has already failed or been interrupted, so this one is skipped. The
            // finally still counts the latch down.
            if (anyFailed.get()) return
            // State is re-read from disk and the index, not from the snapshot. NEEDS_UPDATE means
            // the files are stale, and they are removed first so old and new versions do not mix.
            if (checkPackageState(root, index, pkg) == TmkOfflineModelPackageState.NEEDS_UPDATE) {
                removePackage(root, index, pkg)
            }
            // Marks the package DOWNLOADING with its position before the transfer starts; the
            // listener receives a fresh copy of the whole list.
            updatePackageInfo(
                lock,
                statusSnapshot,
                listener,
                pkg.toPackageInfo(TmkOfflineModelPackageState.DOWNLOADING, flagIndex, total),
            )
            // Progress reports go into the same snapshot under the same lock, so they interleave
            // with the state changes made here.
            val progressDispatcher =
                OfflineModelProgressDispatcher(
                    currentIndex = flagIndex,
                    totalCount = total,
                    lock = lock,
                    statusSnapshot = statusSnapshot,
                    listener = listener,
                )
            // Runs on this pool thread. Afterwards the downloaded files are checked before the
            // package counts as done.
            downloader.download(pkg, progressDispatcher)
            // A downloaded package that does not resolve as valid becomes a DownloadException; the
            // generic catch maps it to OFFLINE_MODEL_NOT_READY.
            when (val status = PackageStatusResolver.resolve(root, pkg)) {
                is ValidationSuccess -> {}
                is ValidationFailure -> throw DownloadException(status.message)
            }
            // The package is recorded with the current download base only after it has passed
            // validation, so checkPackageState later finds a matching version.
            index.recordPackage(pkg, OfflinePackages.downloadBase)
            updatePackageInfo(
                lock,
                statusSnapshot,
                listener,
                pkg.toPackageInfo(TmkOfflineModelPackageState.READY, flagIndex, total),
            )
        } catch (e: InterruptedException) {
            // Only the first task to fail or be interrupted acts. It sets the cancel flag and
            // stops every other transfer through cancelAll; any later task just counts down.
            if (anyFailed.compareAndSet(false, true)) {
                cancelledFlag.set(true)
                downloader.cancelAll()
            }
        } catch (e: Exception) {
            // The first failure stops the other transfers, marks this package FAILED, logs and
            // reports one error. Tasks that then fail because of cancelAll find anyFailed already
            // set, so the listener gets a single error per run.
            if (anyFailed.compareAndSet(false, true)) {
                downloader.cancelAll()
                val flagIndex = flagIndexByName[pkg.name] ?: 0
                updatePackageInfo(
                    lock,
                    statusSnapshot,
                    listener,
                    pkg.toPackageInfo(TmkOfflineModelPackageState.FAILED, flagIndex, total),
                )
                SdkDiagnosisManager.logSdk(
                    tag,
                    "offline model package failed: " + pkg.name,
                    'E',
                    e,
                )
                val (code, message) = mapExceptionToCode(e)
                postToMain { notifyError(listener, code, message) }
            }
        } finally {
            // Counting down in finally ensures the waiting thread wakes even when this task
            // returned early or threw.
            latch.countDown()
        }
    }

    /**
     * Synchronous variant: it runs on the caller's thread, downloads pending packages one at a
     * time in comparator order, and calls the DownloadCallback directly rather than posting to the
     * main thread.
     */
    fun downloadPackages(
        root: File,
        packages: ArrayList<OfflineModelPackage>,
        callback: OfflineModelManager.DownloadCallback,
    ) {
        // Another run holds the flag: this call fails at once through onError with a fixed message
        // and does not touch running.
        if (!running.compareAndSet(false, true)) {
            callback.onError(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        63,
                        82,
                        27,
                        44,
                        -33,
                        41,
                        118,
                        -74,
                        29,
                        91,
                        25,
                        37,
                        -38,
                        103,
                        119,
                        -7,
                        7,
                        90,
                        17,
                        47,
                        -41,
                        35,
                        51,
                        -1,
                        3,
                        20,
                        28,
                        44,
                        -60,
                        34,
                        114,
                        -14,
                        9,
                        20,
                        15,
                        53,
                        -40,
                        41,
                        122,
                        -8,
                        23,
                    ),
                    byteArrayOf(
                        112,
                        52,
                        125,
                        64,
                        -74,
                        71,
                        19,
                        -106,
                    ),
                ),
            )
            return
        }
        val index = PackageIndexStore(root)
        val downloader = OfflineModelDownloader(root)
        activeSession = downloader
        // The cancelled flag is reset so a cancel left over from an earlier run does not stop this
        // one.
        downloader.cancelled.set(false)
        try {
            // A mismatched download base wipes all download state and ends the run with onError
            // instead of downloading.
            if (abortWithCallback(root, index, callback)) return
            // The pending list is worked out once, up front. Each package's state is checked again
            // right before its own download.
            val pending =
                packages
                    .filter { checkPackageState(root, index, it) != TmkOfflineModelPackageState.READY }
                    .sortedWith(PackageFlagComparator())
            // Nothing to download: the call is logged and onComplete is called without any
            // progress calls.
            if (pending.isEmpty()) {
                SdkDiagnosisManager.logSdk(
                    tag,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            11,
                            -31,
                            -48,
                            121,
                            -39,
                            102,
                            18,
                            24,
                            3,
                            -29,
                            -39,
                            121,
                            -37,
                            111,
                            16,
                            17,
                            6,
                            -83,
                            -52,
                            56,
                            -43,
                            107,
                            21,
                            19,
                            15,
                            -2,
                            -100,
                            43,
                            -45,
                            97,
                            16,
                            13,
                            70,
                            -83,
                            -49,
                            50,
                            -33,
                            112,
                            84,
                            16,
                            5,
                            -6,
                            -46,
                            53,
                            -39,
                            97,
                            16,
                        ),
                        byteArrayOf(
                            106,
                            -115,
                            -68,
                            89,
                            -74,
                            0,
                            116,
                            116,
                        ),
                    ),
                )
                callback.onComplete()
                return
            }
            for ((idx, pkg) in pending.withIndex()) {
                // File-level progress is reported before each download. For example, the second of
                // three packages gives (2, 3, name).
                callback.onFileProgress(idx + 1, pending.size, pkg.name)
                SdkDiagnosisManager.logSdk(
                    tag,
                    "download package start [${idx + 1}/${pending.size}]: ${pkg.name}",
                )
                // Stale files of an outdated package are removed before it is downloaded again.
                if (checkPackageState(root, index, pkg) == TmkOfflineModelPackageState.NEEDS_UPDATE) {
                    removePackage(root, index, pkg)
                }
                // Byte progress reaches the callback through DownloadCallbackAdapter; an exception
                // here ends the loop, and the packages after it are not attempted.
                downloader.download(pkg, DownloadCallbackAdapter(callback))
                // The index entry is written only after download returns normally.
                index.recordPackage(pkg, OfflinePackages.downloadBase)
                // A final 1-of-1 tick reports the package as fully done, whatever byte counts came
                // before.
                callback.onProgress(pkg.name, 1L, 1L)
                SdkDiagnosisManager.logSdk(
                    tag,
                    "download package finish [${idx + 1}/${pending.size}]: ${pkg.name}",
                )
            }
            callback.onComplete()
        } catch (e: InterruptedException) {
            // An interruption is logged as a warning and reported through onError with only the
            // message.
            SdkDiagnosisManager.logSdk(
                tag,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -42,
                        -116,
                        -77,
                        -69,
                        62,
                        -115,
                        65,
                        -35,
                        -44,
                        -123,
                        -79,
                        -78,
                        59,
                        -61,
                        64,
                        -110,
                        -50,
                        -124,
                        -71,
                        -72,
                        54,
                        -121,
                        4,
                        -98,
                        -40,
                        -124,
                        -74,
                        -78,
                        59,
                        -113,
                        65,
                        -103,
                    ),
                    byteArrayOf(
                        -71,
                        -22,
                        -43,
                        -41,
                        87,
                        -29,
                        36,
                        -3,
                    ),
                ),
                'W',
                e,
            )
            // Only the message reaches the callback; the error code from mapExceptionToCode is
            // dropped on this path.
            callback.onError(mapExceptionToCode(e).second)
        } catch (e: Exception) {
            SdkDiagnosisManager.logSdk(
                tag,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -38,
                        27,
                        98,
                        112,
                        53,
                        67,
                        -104,
                        19,
                        -40,
                        18,
                        96,
                        121,
                        48,
                        13,
                        -103,
                        92,
                        -62,
                        19,
                        104,
                        115,
                        61,
                        73,
                        -35,
                        85,
                        -44,
                        20,
                        104,
                        121,
                        56,
                    ),
                    byteArrayOf(
                        -75,
                        125,
                        4,
                        28,
                        92,
                        45,
                        -3,
                        51,
                    ),
                ),
                'E',
                e,
            )
            // Same as the interrupted case, but logged as an error.
            callback.onError(mapExceptionToCode(e).second)
        } finally {
            // Same cleanup order as the listener run: cache, then session, then the running flag
            // last.
            validationCache.clear()
            activeSession = null
            running.set(false)
        }
    }

    /**
     * Only packages in DOWNLOADING or UNZIPPING become CANCELLED; READY, FAILED and untouched
     * packages keep their state. Each change sends its own listener update.
     */
    private fun cancelActive(
        lock: ReentrantLock,
        statusSnapshot: MutableList<TmkOfflineModelPackageInfo>,
        listener: TmkOfflineModelDownloadListener?,
    ) {
        // Works from a copy taken under the lock, so the updates below do not change the list
        // being iterated.
        val snapshot = lock.withLock { statusSnapshot.toList() }
        val active =
            snapshot.filter {
                it.state == TmkOfflineModelPackageState.DOWNLOADING ||
                    it.state == TmkOfflineModelPackageState.UNZIPPING
            }
        for (info in active) {
            updatePackageInfo(
                lock,
                statusSnapshot,
                listener,
                info.copy(state = TmkOfflineModelPackageState.CANCELLED),
            )
        }
    }

    // ==================== 4. 中止清理 ====================

    private fun abortWithListener(
        root: File,
        index: PackageIndexStore,
        listener: TmkOfflineModelDownloadListener?,
    ): Boolean {
        // Nothing to clean up: returns false and the caller goes on with the download.
        if (!needsCleanup(index)) return false
        SdkDiagnosisManager.logSdk(
            tag,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    89,
                    -33,
                    47,
                    31,
                    -27,
                    -16,
                    21,
                    -38,
                    91,
                    -42,
                    45,
                    22,
                    -32,
                    -66,
                    18,
                    -101,
                    69,
                    -36,
                    28,
                    33,
                    -64,
                    -66,
                    19,
                    -110,
                    87,
                    -41,
                    46,
                    22,
                    -24,
                    -78,
                    80,
                    -103,
                    90,
                    -36,
                    40,
                    29,
                    -7,
                    -18,
                    80,
                    -120,
                    83,
                    -54,
                    38,
                    6,
                    -2,
                    -3,
                    21,
                    -119,
                ),
                byteArrayOf(
                    54,
                    -71,
                    73,
                    115,
                    -116,
                    -98,
                    112,
                    -6,
                ),
            ),
        )
        // Wipes the fixed download directories and the index file, then empties the cache, because
        // every earlier result was computed against the old files.
        clearDownloadState(root, index)
        validationCache.clear()
        postToMain { notifyCancelled(listener) }
        // true tells the caller to stop this run; the listener has only been told the run was
        // cancelled.
        return true
    }

    private fun abortWithCallback(
        root: File,
        index: PackageIndexStore,
        callback: OfflineModelManager.DownloadCallback,
    ): Boolean {
        // Same check as abortWithListener, but the callback path ends with onError instead of a
        // cancel event.
        if (!needsCleanup(index)) return false
        SdkDiagnosisManager.logSdk(
            tag,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    12,
                    88,
                    18,
                    107,
                    -7,
                    75,
                    113,
                    -120,
                    14,
                    81,
                    16,
                    98,
                    -4,
                    5,
                    118,
                    -55,
                    16,
                    91,
                    33,
                    85,
                    -36,
                    5,
                    119,
                    -64,
                    2,
                    80,
                    19,
                    98,
                    -12,
                    9,
                    52,
                    -53,
                    15,
                    91,
                    21,
                    105,
                    -27,
                    85,
                    52,
                    -38,
                    6,
                    77,
                    27,
                    114,
                    -30,
                    70,
                    113,
                    -37,
                ),
                byteArrayOf(
                    99,
                    62,
                    116,
                    7,
                    -112,
                    37,
                    20,
                    -88,
                ),
            ),
        )
        clearDownloadState(root, index)
        validationCache.clear()
        callback.onError(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -19,
                    46,
                    -51,
                    -3,
                    78,
                    -8,
                    -9,
                    -123,
                    -49,
                    39,
                    -49,
                    -12,
                    75,
                    -74,
                    -25,
                    -43,
                    -58,
                    41,
                    -33,
                    -12,
                    7,
                    -28,
                    -9,
                    -44,
                    -41,
                    33,
                    -39,
                    -12,
                    67,
                ),
                byteArrayOf(
                    -94,
                    72,
                    -85,
                    -111,
                    39,
                    -106,
                    -110,
                    -91,
                ),
            ),
        )
        return true
    }

    /**
     * Cleanup is needed only when the index records a non-blank base different from
     * OfflinePackages.downloadBase. A null or blank value, as when no index has been written yet,
     * never triggers cleanup.
     */
    private fun needsCleanup(index: PackageIndexStore): Boolean {
        val currentVersion = index.getCurrentVersion()?.takeIf { it.isNotBlank() } ?: return false
        return currentVersion != OfflinePackages.downloadBase
    }

    private fun clearDownloadState(
        root: File,
        index: PackageIndexStore,
    ) {
        // The names of the subdirectories under the root that cleanup removes.
        val cleared =
            listOf(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -29,
                        120,
                        36,
                    ),
                    byteArrayOf(
                        -126,
                        11,
                        86,
                        -116,
                        20,
                        -42,
                        62,
                        -61,
                    ),
                ),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        82,
                        -84,
                    ),
                    byteArrayOf(
                        63,
                        -40,
                        107,
                        -119,
                        -32,
                        68,
                        29,
                        68,
                    ),
                ),
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(
                    -24,
                    -29,
                    -106,
                    86,
                    -84,
                    -123,
                    53,
                    39,
                )),
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(
                    -10,
                    21,
                    -119,
                    -3,
                    13,
                    76,
                    -33,
                    15,
                )),
            )
        for (name in cleared) {
            // deleteRecursively also handles a name that does not exist on disk.
            File(root, name).deleteRecursively()
        }
        // The index file is deleted under the index lock, so it cannot be deleted while another
        // thread is loading or saving it under that lock.
        index.lock.withLock {
            if (index.indexFile.exists()) {
                index.indexFile.delete()
            }
        }
    }

    private fun removePackage(
        root: File,
        index: PackageIndexStore,
        pkg: OfflineModelPackage,
    ) {
        // Removes the package's installed files and its partial archive, so checkPackageState will
        // report NEEDS_DOWNLOAD rather than RESUMABLE.
        pkg.finalDir.deleteRecursively()
        packageTempFile(root, pkg).delete()
        // Read-modify-write of the index under its lock, so two pool threads removing or recording
        // packages at once do not lose each other's entries.
        index.lock.withLock {
            if (index.indexFile.exists()) {
                val current = index.loadIndex()
                current.packages.remove(pkg.name)
                index.saveIndex(current)
            }
        }
        // Cached validation results no longer match the files, so they are dropped.
        validationCache.clear()
    }

    // ==================== 5. 内部工具 ====================

    private fun validatePackages(
        root: File,
        packages: List<OfflineModelPackage>,
        sourceLang: String,
        targetLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
    ): BaseState {
        val index = PackageIndexStore(root)
        // The key covers the languages, options, index base, the index file's modification time (0
        // when absent) and a fingerprint of every package. Any index write or change to a package
        // directory's existence or modification time makes a new key.
        val cacheKey =
            ReadinessCacheKey(
                rootPath = root.absolutePath,
                sourceLang = sourceLang,
                targetLang = targetLang,
                scenario = scenario,
                needMt = needMt,
                needTts = needTts,
                baseURL = index.getCurrentVersion().orEmpty(),
                manifestLastModified = index.lock.withLock { if (index.indexFile.exists()) index.indexFile.lastModified() else 0L },
                packageSignature = packages.joinToString(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())) { pkg -> describePackage(pkg) },
            )
        // A cache hit returns the stored result, success or failure, without any further disk
        // checks.
        validationCache[cacheKey]?.let {
            SdkDiagnosisManager.logSdk(tag, "offline model validation cache hit root=${root.absolutePath}")
            return it
        }

        val stateIndex = PackageIndexStore(root)
        val topLevelIssue =
            run {
                // Each top-level directory is checked once, taking the part of each package name
                // before the first slash; for example, names a/b and a/c both check directory a.
                // The first missing or empty one fails validation before any package check.
                return@run packages.map { it.name.substringBefore('/') }.distinct().firstNotNullOfOrNull { topLevel ->
                    val dir = File(root, topLevel)
                    // 顶层目录需存在且非空
                    val phase =
                        if (dir.exists() && dir.isDirectory) {
                            // A null from listFiles, for example on an I/O error, is treated as
                            // empty.
                            if (dir.listFiles()?.isNotEmpty() == true) DownloadPhase.READY else DownloadPhase.EMPTY_DIRECTORY
                        } else {
                            DownloadPhase.MISSING_DIRECTORY
                        }
                    if (phase == DownloadPhase.READY) {
                        null
                    } else {
                        ResourceIssue(phase, null, dir.absolutePath, topLevel)
                    }
                }
            }
        val result =
            if (topLevelIssue != null) {
                ValidationFailure(topLevelIssue.path, PackageStatusResolver.describeFailure(topLevelIssue), topLevelIssue)
            } else {
                // The first package in list order that is not READY decides the failure; the
                // packages after it are not checked.
                val pending =
                    packages.firstNotNullOfOrNull { pkg ->
                        val state = checkPackageState(root, stateIndex, pkg)
                        if (state == TmkOfflineModelPackageState.READY) {
                            null
                        } else {
                            pkg to state
                        }
                    }
                if (pending == null) {
                    ValidationSuccess.INSTANCE
                } else {
                    val (pkg, state) = pending
                    // The phase given to describeFailure depends on the state. For packages that
                    // need a download or can resume, it comes from checking the files again;
                    // packages in transfer, failed or cancelled count as INCOMPLETE.
                    val packagePhase = when (state) {
                        TmkOfflineModelPackageState.NEEDS_UPDATE -> DownloadPhase.READY
                        TmkOfflineModelPackageState.READY -> DownloadPhase.INCOMPLETE
                        TmkOfflineModelPackageState.NEEDS_DOWNLOAD,
                        TmkOfflineModelPackageState.RESUMABLE, -> ModelPackageValidator.checkPackage(pkg)
                        TmkOfflineModelPackageState.DOWNLOADING,
                        TmkOfflineModelPackageState.UNZIPPING,
                        TmkOfflineModelPackageState.FAILED,
                        TmkOfflineModelPackageState.CANCELLED, -> DownloadPhase.INCOMPLETE
                    }
                    val finalIssue = ResourceIssue(packagePhase, state, pkg.finalDir.absolutePath, pkg.name)
                    ValidationFailure(finalIssue.path, PackageStatusResolver.describeFailure(finalIssue), finalIssue)
                }
            }
        // Failures are cached too; they are served until the next clear.
        validationCache[cacheKey] = result
        return result
    }

    private fun mapExceptionToCode(e: Exception): Pair<Int, String> {
        // The message, or the exception's simple class name when the message is null or blank; for
        // example, a SocketTimeoutException with no message gives SocketTimeoutException.
        val msg =
            e.message?.takeIf { it.isNotBlank() } ?: e::class.java
                .simpleName
        // Order matters: the specific IOException subclasses (MalformedURLException,
        // FileNotFoundException, ZipException, SSLException, DownloadException and the socket
        // errors) are matched before the general IOException branch.
        return when (e) {
            is InterruptedException -> ErrorCodes.REQUEST_CANCELLED to msg
            is MalformedURLException -> ErrorCodes.NETWORK_INVALID_URL to msg
            is SocketTimeoutException,
            is UnknownHostException,
            is ConnectException,
            is SSLException, -> ErrorCodes.NETWORK_TRANSPORT_ERROR to msg
            is FileNotFoundException, is ZipException, is SecurityException, is DownloadException ->
                ErrorCodes.OFFLINE_MODEL_NOT_READY to msg
            is IOException -> {
                // Any other IOException counts as an HTTP status error when its message starts
                // with a fixed prefix, and as a transport error otherwise.
                if (msg.startsWith(StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(
                            40,
                            -57,
                            6,
                            93,
                            71,
                            122,
                            57,
                            82,
                        ),
                    ))
                ) {
                    ErrorCodes.NETWORK_HTTP_STATUS_ERROR to msg
                } else {
                    ErrorCodes.NETWORK_TRANSPORT_ERROR to msg
                }
            }
            else -> ErrorCodes.UNKNOWN_ERROR to msg
        }
    }

    internal fun resolveBaseDir(
        context: Context,
        baseDir: String?,
    ): File {
        // A null, empty or whitespace-only baseDir counts as absent; an explicit path is trimmed
        // and used as given.
        val explicit = baseDir?.trim()?.takeIf { it.isNotEmpty() }
        if (explicit != null) {
            // The result of mkdirs is not checked, so the returned directory may still not exist.
            return File(explicit).apply { mkdirs() }
        }
        // Uses app-specific external storage and falls back to internal files when external
        // storage is unavailable (null).
        val base = context.applicationContext.getExternalFilesDir(null) ?: context.applicationContext.filesDir
        // The default root is a fixed subdirectory of that base.
        return File(base, StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -83,
                -21,
                -117,
                -27,
                64,
                -9,
                120,
                112,
                -73,
                -29,
                -83,
                -59,
                66,
                -12,
                120,
            ),
            byteArrayOf(
                -39,
                -122,
                -32,
                -86,
                38,
                -111,
                20,
                25,
            ),
        )).apply { mkdirs() }
    }

    internal fun postToMain(action: () -> Unit) {
        // On the main thread the action runs inline, before this call returns. From any other
        // thread it is posted and runs later, in the order posts were made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandlerLazy.value.post { runOnMain(action) }
        }
    }

    internal fun checkPackageState(
        root: File,
        index: PackageIndexStore,
        pkg: OfflineModelPackage,
    ): TmkOfflineModelPackageState {
        // Checks run in this order: a base mismatch makes every package NEEDS_UPDATE; a recorded
        // version that differs also gives NEEDS_UPDATE; valid files give READY; a non-empty temp
        // archive gives RESUMABLE; anything else gives NEEDS_DOWNLOAD.
        if (needsCleanup(index)) return TmkOfflineModelPackageState.NEEDS_UPDATE
        // The whole index is loaded under its lock for every package checked.
        val meta = index.lock.withLock { index.loadIndex().packages[pkg.name] }
        if (meta != null && meta.version != pkg.version) {
            return TmkOfflineModelPackageState.NEEDS_UPDATE
        }
        val tmp = packageTempFile(root, pkg)
        return when {
            // A package with no index entry still counts as READY when its files pass the
            // validator.
            ModelPackageValidator.checkPackage(pkg) == DownloadPhase.READY -> TmkOfflineModelPackageState.READY
            tmp.exists() && tmp.length() > 0 -> TmkOfflineModelPackageState.RESUMABLE
            else -> TmkOfflineModelPackageState.NEEDS_DOWNLOAD
        }
    }

    // ==================== 监听器通知工具 ====================

    private fun notifyBusy(listener: TmkOfflineModelDownloadListener?) {
        // Reported with a fixed error code and a fixed message.
        listener?.onOfflineModelError(
            2003002,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -88,
                    81,
                    -110,
                    62,
                    -76,
                    -121,
                    -19,
                    -55,
                    -118,
                    88,
                    -112,
                    55,
                    -79,
                    -55,
                    -20,
                    -122,
                    -112,
                    89,
                    -104,
                    61,
                    -68,
                    -115,
                    -88,
                    -128,
                    -108,
                    23,
                    -107,
                    62,
                    -81,
                    -116,
                    -23,
                    -115,
                    -98,
                    23,
                    -122,
                    39,
                    -77,
                    -121,
                    -31,
                    -121,
                    -128,
                ),
                byteArrayOf(
                    -25,
                    55,
                    -12,
                    82,
                    -35,
                    -23,
                    -120,
                    -23,
                ),
            ),
        )
    }

    private fun notifyPackageInfosSnapshot(
        listener: TmkOfflineModelDownloadListener?,
        lock: ReentrantLock,
        statusSnapshot: List<TmkOfflineModelPackageInfo>,
    ) {
        // The copy is taken when this runs on the main thread, which may be after the post, so it
        // can already contain updates made since.
        listener?.onOfflineModelPackageInfosChanged(
            lock.withLock {
                statusSnapshot.toList()
            },
        )
    }

    private fun notifyReady(listener: TmkOfflineModelDownloadListener?) {
        // Used when there was nothing to download.
        listener?.onOfflineModelReady()
    }

    private fun notifyAllReady(listener: TmkOfflineModelDownloadListener?) {
        // Used when every pending package downloaded and validated.
        listener?.onOfflineModelReady()
    }

    private fun notifyFinished(listener: TmkOfflineModelDownloadListener?) {
        // Event with a fixed name and a null payload, sent after the wait was interrupted.
        listener?.onOfflineModelEvent(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    14,
                    57,
                    -19,
                    82,
                    90,
                    -100,
                    -89,
                    -34,
                    12,
                    48,
                    -17,
                    91,
                    95,
                    -83,
                    -95,
                    -32,
                    15,
                    60,
                    -18,
                    82,
                    95,
                    -105,
                    -90,
                ),
                byteArrayOf(
                    97,
                    95,
                    -117,
                    62,
                    51,
                    -14,
                    -62,
                    -127,
                ),
            ),
            null,
        )
    }

    private fun notifyCancelled(listener: TmkOfflineModelDownloadListener?) {
        // Cancel event with a null payload, sent after an interruption or after a base-mismatch
        // cleanup.
        listener?.onOfflineModelEvent(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    46,
                    -53,
                    -45,
                    28,
                    -101,
                    16,
                    114,
                    58,
                    44,
                    -62,
                    -47,
                    21,
                    -98,
                    33,
                    98,
                    21,
                    37,
                    -52,
                    -63,
                    21,
                    -83,
                    12,
                    114,
                    20,
                    52,
                    -60,
                    -57,
                    21,
                    -106,
                ),
                byteArrayOf(
                    65,
                    -83,
                    -75,
                    112,
                    -14,
                    126,
                    23,
                    101,
                ),
            ),
            null,
        )
    }

    private fun notifyDownloadStarted(listener: TmkOfflineModelDownloadListener?) {
        listener?.onOfflineModelEvent(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    56,
                    6,
                    47,
                    -104,
                    -49,
                    -43,
                    -57,
                    18,
                    58,
                    15,
                    45,
                    -111,
                    -54,
                    -28,
                    -63,
                    44,
                    57,
                    3,
                    44,
                    -104,
                    -54,
                    -34,
                    -58,
                ),
                byteArrayOf(
                    87,
                    96,
                    73,
                    -12,
                    -90,
                    -69,
                    -94,
                    77,
                ),
            ),
            null,
        )
    }

    private fun notifyErrorOnMain(
        listener: TmkOfflineModelDownloadListener?,
        code: Int,
        message: String,
    ) {
        // Used for errors caught on the run's own thread.
        listener?.onOfflineModelError(code, message)
    }

    private fun notifyError(
        listener: TmkOfflineModelDownloadListener?,
        code: Int,
        message: String,
    ) {
        // Used for the first package failure inside a pool task.
        listener?.onOfflineModelError(code, message)
    }

    private fun packageTempFile(
        root: File,
        pkg: OfflineModelPackage,
    ): File {
        // Partial archives live in a fixed subdirectory of the root.
        val dir =
            File(
                root,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -121,
                        -36,
                        -82,
                        54,
                        19,
                        -125,
                        82,
                        -102,
                        -51,
                        -53,
                    ),
                    byteArrayOf(
                        -87,
                        -72,
                        -63,
                        65,
                        125,
                        -17,
                        61,
                        -5,
                    ),
                ),
            )
        // For example, a fileSafeName of en_zh gives en_zh.zip.tmp in that directory;
        // checkPackageState treats any non-empty file here as resumable.
        return File(dir, "${pkg.fileSafeName}.zip.tmp")
    }

    /**
     * Replaces the entry with the same packageKey and copies the whole list while still holding
     * the lock. An unknown key leaves the list unchanged but still sends an update. The listener
     * gets that copy, posted to the main thread.
     */
    internal fun updatePackageInfo(
        lock: ReentrantLock,
        statusSnapshot: MutableList<TmkOfflineModelPackageInfo>,
        listener: TmkOfflineModelDownloadListener?,
        info: TmkOfflineModelPackageInfo,
    ) {
        val snapshot =
            lock.withLock {
                val index = statusSnapshot.indexOfFirst { it.packageKey == info.packageKey }
                if (index >= 0) statusSnapshot[index] = info
                statusSnapshot.toList()
            }
        postToMain { notifyPackageInfosChanged(listener, snapshot) }
    }

    private fun notifyPackageInfosChanged(
        listener: TmkOfflineModelDownloadListener?,
        snapshot: List<TmkOfflineModelPackageInfo>,
    ) {
        // Receives an immutable copy, so later changes to statusSnapshot do not alter what the
        // listener already holds.
        listener?.onOfflineModelPackageInfosChanged(snapshot)
    }
}
