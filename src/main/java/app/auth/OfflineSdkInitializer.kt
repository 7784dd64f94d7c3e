/*
 * Runs the offline SDK's native initialization at most once per process. It uses a lock-free check
 * first, then a second check inside a synchronized block. It logs the elapsed milliseconds through
 * the diagnosis manager.
 */
package app.auth

import android.content.Context
import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import java.util.concurrent.atomic.AtomicBoolean

object OfflineSdkInitializer {
    private val TAG = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-2, 122, -71, -46, 15, -45, -106, -94, -48, 104, -74, -56, 3, -17, -122, -126, -59, 117, -78, -37),
        byteArrayOf(-79, 28, -33, -66, 102, -67, -13, -20)
    )
    private val initialized = AtomicBoolean(false)

    /**
     * Holds the initialization step, which defaults to initSdk and is read only inside the lock.
     */
    @Volatile
    private var initializer: (Context) -> Unit = ::initSdk

    private fun initSdk(context: Context) {
        TmkOfflineSdk.initialize(context.applicationContext)
    }

    /**
     * Initializes the offline SDK once and logs how long it took.
     */
    fun ensureInitialized(context: Context) {
        if (initialized.get()) return
        synchronized(initialized) {
            // Checked again under the lock because another thread may have finished initializing
            // while this one waited.
            if (initialized.get()) return
            val start = System.currentTimeMillis()
            initializer(context.applicationContext)
            // Set only after the initializer returns, so if it throws, the flag stays false and
            // the next call retries.
            initialized.set(true)
            SdkDiagnosisManager.logSdk(
                TAG,
                "native initialize durationMs=${System.currentTimeMillis() - start}"
            )
        }
    }
}
