/*
 * Checks the offline model API of TmkTranslationSDK and OfflineModelManager. Download requests are
 * refused before init, and after init they are refused at the licence check before any session
 * starts. Readiness checks follow files written into the package folders that OfflinePackages lays
 * out under the base directory. Dialogue packages each name their own archive. Heard records every
 * download callback as a tag, with error codes kept apart, and readyAsync waits for the
 * asynchronous readiness answer and checks that it came on the main thread.
 */
package co.rendania.translation

import android.os.Looper
import app.offline.ModelPackageValidator
import app.offline.OfflineModelDownloads
import app.offline.OfflinePackages
import co.rendania.offlinesdk.ModelPaths
import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.translation.enums.Scenario
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.SdkStandIns
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineModelsTest {
    private val standIns = SdkStandIns()
    private val context = standIns.context

    @After
    fun tearDown() = standIns.close()

    /** Every callback the download listener hears, in order. */
    private class Heard : TmkOfflineModelDownloadListener {
        // One tag per callback, in arrival order, so a test can assert the whole sequence rather
        // than only its end.
        val calls = mutableListOf<String>()
        val errors = mutableListOf<Int>()
        override fun onOfflineModelEvent(name: String, args: Any?) { calls += "event" }
        override fun onOfflineModelDownloadProgress(fileName: String, index: Int, total: Int, downloaded: Long, fileTotal: Long) { calls += "progress" }
        override fun onOfflineModelUnzipProgress(fileName: String, progress: Double) { calls += "unzip" }
        override fun onOfflineModelReady() { calls += "ready" }
        override fun onOfflineModelPackageInfosChanged(packages: List<TmkOfflineModelPackageInfo>) { calls += "infos" }
        override fun onOfflineModelError(code: Int, message: String) { calls += "error"; errors += code }
    }

    @Test
    fun downloadIsRefusedBeforeInitAndWithoutOfflineLicence() {
        val beforeInit = Heard()
        // Made before sdkInit; the only error the listener may get is 2001101.
        TmkTranslationSDK.downloadOfflineModels("zh", "en", Scenario.LISTEN, true, true, beforeInit)
        standIns.awaitTrue("2001101") { beforeInit.errors == listOf(2001101) }

        standIns.sdkInit()
        val routed = Heard()
        val chineseEnglish = Heard()
        TmkTranslationSDK.downloadOfflineModels("zh", "en", Scenario.LISTEN, true, true, routed)
        // Three entry points are tried: the scenario download, the Chinese-English shortcut and
        // the OfflineModelManager facade, whose callback gets a message string instead of a code.
        TmkTranslationSDK.downloadChineseEnglish(chineseEnglish)
        var facadeError: String? = null
        OfflineModelManager.downloadLanguagePair(context, "zh", "en", callback = object : OfflineModelManager.DownloadCallback {
            override fun onProgress(fileName: String, downloaded: Long, total: Long) {}
            override fun onFileProgress(current: Int, total: Int, fileName: String) {}
            override fun onComplete() {}
            override fun onError(message: String) { facadeError = message }
        })
        // Called right after the refused requests; the refusals must still reach both listeners.
        TmkTranslationSDK.cancelOfflineModelDownload()
        standIns.awaitTrue("refusals") { routed.calls.isNotEmpty() && chineseEnglish.calls.isNotEmpty() }

        // The licence gate answers first: only the error reaches the listener, no session starts.
        assertEquals(listOf("error"), routed.calls)
        assertEquals(listOf(2001117), routed.errors)
        assertEquals(listOf(2001117), chineseEnglish.errors)
        // The facade puts the code into its message as a bracketed prefix.
        assertTrue(facadeError!!.startsWith("[2001117] "))
        // No download session was left open.
        assertNull(OfflineModelDownloads.activeSession)
    }

    @Test
    fun readinessFollowsTheModelFolders() {
        standIns.sdkInit()
        val root = OfflineModelDownloads.resolveBaseDir(context, null)
        // Uses the same pair, scenario and flags as the isOfflineModelReady calls below.
        val packages = OfflinePackages.collectScenarioPackages(root, "zh", "en", Scenario.LISTEN, true, true)
        // The name takes the first extension in ModelPackageValidator.modelExtensions, and each
        // file holds three bytes.
        val modelFile = "model." + ModelPackageValidator.modelExtensions.first()
        (packages.map { it.finalDir } + OfflineModelManager.getTtsDataDir(context)).forEach {
            it.mkdirs()
            File(it, modelFile).writeBytes(byteArrayOf(1, 2, 3))
        }

        assertTrue(TmkTranslationSDK.isOfflineModelReady("zh", "en", Scenario.LISTEN, true, true))
        assertTrue(TmkTranslationSDK.isAsrModelReady("zh"))
        assertTrue(TmkTranslationSDK.isMtModelReady("zh", "en"))
        assertTrue(TmkTranslationSDK.isTtsModelReady("en"))
        assertTrue(TmkTranslationSDK.isTtsDataReady())
        assertTrue(ModelPaths.isModelReady(context, "zh", "en"))
        // The asynchronous check has to agree with the synchronous ones.
        assertTrue(readyAsync())

        // Empty the recognition package's folder (a tick later: the readiness cache keys on folder times).
        Thread.sleep(50)
        // createLangPackage for the zh code gives the recognition package's folder; only its files
        // are deleted, and the folder stays.
        OfflinePackages.createLangPackage(root, ModelPaths.langToCode("zh")).finalDir.listFiles()!!.forEach { it.delete() }

        assertFalse(TmkTranslationSDK.isOfflineModelReady("zh", "en", Scenario.LISTEN, true, true))
        assertFalse(TmkTranslationSDK.isAsrModelReady("zh"))
        // The zh-en translation check is unaffected and stays true.
        assertTrue(TmkTranslationSDK.isMtModelReady("zh", "en"))
        assertFalse(readyAsync())
    }

    @Test
    fun dialogueVoicePackagesTakeTheirOwnArchives() {
        val root = OfflineModelDownloads.resolveBaseDir(context, null)
        // Called without sdkInit; only package paths and URLs are collected.
        val packages = OfflinePackages.collectScenarioPackages(root, "zh", "en", Scenario.Dialogue, true, true)
        // A recognition package and the voice package of the same language each download their own archive.
        assertEquals(packages.size, packages.map { it.url }.distinct().size)
    }

    /** checkOfflineModelReadyAsync's answer, which must arrive on the main thread. */
    private fun readyAsync(): Boolean {
        var onMain = false
        var answer: Boolean? = null
        TmkTranslationSDK.checkOfflineModelReadyAsync("zh", "en", Scenario.LISTEN, true, true) {
            // Recorded inside the callback, because the thread it runs on is part of what is
            // checked.
            onMain = Looper.myLooper() == Looper.getMainLooper()
            answer = it
        }
        // Waits until answer is set, then returns it.
        val ready = standIns.await("readiness") { answer }
        assertTrue(onMain)
        return ready
    }
}
