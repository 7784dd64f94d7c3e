/*
 * Exercises verifyAuth against a CloudStandIn server with TestAndroidKeyStore installed. setUp
 * installs the key store, then calls sdkInit with a fixed app id and secret and the server's base
 * URL. tearDown undoes these steps in reverse order. Callers record each answer in answers as
 * "name:ok" or "name:code". Answers only show up once the main looper runs, so waits idle it
 * between short real sleeps. Results are read from TmkTranslationSDK.authHolder's snapshot,
 * OnlineAuthManager's static fields and counts of ShadowLog lines.
 */
package co.rendania.translation

import android.content.Context
import android.os.Looper
import auth.AuthTokenIssueResponse
import cloud.CloudStandIn
import co.rendania.translation.auth.AuthManager
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.OnlineAuthManager
import co.rendania.translation.auth.license.LicenseFileStore
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.TestAndroidKeyStore
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Job 2: verifyAuth (online sign-in, then the offline licence). */
@RunWith(RobolectricTestRunner::class)
class VerifyAuthTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * Each test instance starts its own server, and tearDown closes it.
     */
    private val cloud = CloudStandIn().start()
    /**
     * Kept in arrival order; the assertions compare the whole list, so a duplicate or reordered
     * answer fails them.
     */
    private val answers = mutableListOf<String>()
    private val errors = mutableListOf<Exception>()

    private fun caller(name: String) = object : AuthCallback {
        override fun onSuccess() { answers += "$name:ok" }
        override fun onError(code: Int, e: Exception) { answers += "$name:$code"; errors += e }
    }

    /**
     * Gives up silently after 10 s of real time, leaving the assertions that follow to report any
     * missing answer.
     */
    private fun awaitAnswers(count: Int) {
        val end = System.currentTimeMillis() + 10000
        while (answers.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Counts log lines containing the text, which lets a test prove a step ran exactly once.
     */
    private fun logCount(text: String) = ShadowLog.getLogs().count { it.msg.contains(text) }

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        TmkTranslationSDK.sdkInit(context, TmkTransGlobalConfig.Builder()
            .setAuth("app-1", "secret-1").setNetworkBaseURL(cloud.baseUrl).build())
    }

    @After
    fun tearDown() {
        TmkTranslationSDK.destroy()
        cloud.close()
        TestAndroidKeyStore.uninstall()
    }

    /**
     * Two callers while one sign-in runs: one sign-in, both answered once. The sign-in ends in
     * AuthApi.requestToken, where OkHttp refuses the (empty) hidden header name before anything is
     * sent, so the answer is 2001102 and offline support stays off.
     */
    @Test
    fun concurrentCallersAreAnsweredOnceWithTheSignInError() {
        // Both calls are made while the test holds OnlineAuthManager.lock, so the second caller
        // arrives before the first sign-in can finish.
        synchronized(OnlineAuthManager.lock) {
            TmkTranslationSDK.verifyAuth(caller("a"))
            TmkTranslationSDK.verifyAuth(caller("b"))
        }
        awaitAnswers(2)
        // The extra wait and idle would let a late duplicate answer reach the list before it is
        // compared.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("a:2001102", "b:2001102"), answers)
        // A single failure log shows that only one sign-in ran for the two callers.
        assertEquals(1, logCount("auth.token.request.failure"))
        // Follows cause links to the last one, the root of the error.
        val root = generateSequence(errors[0] as Throwable) { it.cause }.last()
        assertTrue(root is IllegalArgumentException)
        // The first stack frame from a class in the app package names the method where the root
        // error was raised.
        assertEquals("app.api.AuthApi.requestToken",
            root.stackTrace.first { it.className.startsWith("app.") }.let { it.className + "." + it.methodName })
        // The failed sign-in leaves no token in the snapshot and none in OnlineAuthManager,
        // records an online failure and keeps offline support off.
        val snapshot = TmkTranslationSDK.authHolder.snapshot.get()
        assertNull(snapshot.token)
        assertTrue(snapshot.onlineAuth is AuthResult.Failure)
        assertNull(OnlineAuthManager.currentToken)
        assertFalse(TmkTranslationSDK.isOfflineTranslationSupported())
    }

    /** A sign-in still held after 60 s (main-looper time) answers 2001107; its late sign-in error is dropped. */
    @Test
    fun signInStillRunningAfter60sAnswers2001107Once() {
        // The lock is held across 60 s of main-looper time so the sign-in cannot answer first.
        // After 59999 ms there must be no answer, and the next 1 ms must bring 2001107.
        synchronized(OnlineAuthManager.lock) {
            TmkTranslationSDK.verifyAuth(caller("a"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59_999))
            assertTrue(answers.isEmpty())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        }
        assertEquals(listOf("a:2001107"), answers)
        val end = System.currentTimeMillis() + 10000
        // Once the lock is released the sign-in proceeds. The test waits in real time for its
        // error log.
        while (logCount("verifyAuth error") == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        // The error is logged once, but answers is unchanged, so the late result reaches no
        // caller.
        assertEquals(1, logCount("verifyAuth error"))
        assertEquals(listOf("a:2001107"), answers)
        val snapshot = TmkTranslationSDK.authHolder.snapshot.get()
        assertTrue(snapshot.onlineAuth is AuthResult.Failure && snapshot.offlineAuth is AuthResult.Failure)
        assertFalse(TmkTranslationSDK.isOfflineTranslationSupported())
    }

    /**
     * After an online sign-in (the state AuthTokenRequest leaves; AuthApi's empty header names keep
     * the real one from finishing), VerifyAuthCallback settles verifyAuth: with offline auth
     * disabled at once; with it enabled through AuthManager's licence request, which fails (in
     * LicenseApi, at its own empty header name), so verifyAuth succeeds, no licence is kept and
     * offline support stays off.
     */
    @Test
    fun signedInAnswerSettlesTheOfflineLicenceAsRefusedOrDisabled() {
        // Both flag values run in one test. The licence checks after the loop then cover both
        // runs.
        for (offlineEnabled in listOf(false, true)) {
            // Sets a token directly instead of signing in. Both its last constructor argument and
            // isAuthorized take the flag under test.
            OnlineAuthManager.currentToken = AuthTokenIssueResponse("token-$offlineEnabled", 3600, "u1", null, null,
                emptyList(), emptyList(), offlineEnabled)
            OnlineAuthManager.isAuthorized = offlineEnabled
            val done = AtomicBoolean(false)
            val timeoutFired = AtomicBoolean(false)
            // A 60 s timeout runnable is posted to the SDK's main handler. Settling must remove
            // it: after 61 s of looper time, timeoutFired is still false.
            val timeout = Runnable { timeoutFired.set(true) }
            TmkTranslationSDK.mainHandler.postDelayed(timeout, 60_000)

            // Calls the callback's onSuccess directly, with fresh references and a done flag the
            // test reads afterwards.
            VerifyAuthCallback(AtomicReference(), AtomicBoolean(), done, timeout).onSuccess()
            val end = System.currentTimeMillis() + 10000
            // Settling is seen when the snapshot holds this run's token, such as "token-true".
            val settled = { TmkTranslationSDK.authHolder.snapshot.get().token == "token-$offlineEnabled" }
            while (!settled() && System.currentTimeMillis() < end) Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

            val snapshot = TmkTranslationSDK.authHolder.snapshot.get()
            assertEquals("token-$offlineEnabled", snapshot.token)
            assertTrue(done.get())
            assertTrue(snapshot.offlineAuth is AuthResult.Failure)
            assertNull(snapshot.offlineCapability)
            assertFalse(timeoutFired.get())
            assertFalse(TmkTranslationSDK.isOfflineTranslationSupported())
        }
        // Neither run may leave a cached licence or a licence file.
        assertNull(AuthManager.cachedLicense)
        assertFalse(LicenseFileStore().getLicenseFile(context).exists())
    }
}
