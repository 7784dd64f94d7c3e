/*
 * Holds process-wide SDK state in a singleton: the global config, an initialized flag, a callback
 * holder, a license gate, a stored context and an IO coroutine scope. The stored context must be
 * assigned before registerLicenseGate or requireContext can do anything useful, and requireContext
 * also needs initialized to be true. validateOfflineConfig checks an offline channel config in
 * stages: platform support, then the offline license, then the model files on disk. It returns the
 * first failure as an exception object instead of throwing it, or null when the config passes or
 * is not offline.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.enums.TranslationMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import network.LicenseGate
import offline.OfflineModelValidator
import app.offline.ValidationFailure
import app.trace.PageCacheGuard

object TmkTranslationSDK {

    @JvmField
    var globalConfig: TmkTransGlobalConfig? = null

    @JvmField
    var initialized: Boolean = false

    @JvmField
    var callbackHolder: PageCacheGuard? = null

    @JvmField
    val licenseGate: LicenseGate = LicenseGate()

    /**
     * Uses Dispatchers.IO with a SupervisorJob, so a failing child coroutine leaves its sibling
     * jobs running.
     */
    @JvmField
    var ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Kept in a static field, which is why the lint warning is suppressed; it is lateinit, so
     * reading it before assignment throws, which the isInitialized checks below avoid.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context

    fun validateOfflineConfig(context: Context, config: TmkTransChannelConfig): TmkTranslationException? {
        // Modes other than offline need no local models, so they pass at once with null.
        if (config.defaultMode != TranslationMode.OFFLINE) {
            return null
        }
        if (!isOfflineTranslationSupported()) {
            val message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -66, 66, -38, -47, -10, -39, -10, -13,
                    -123, 86, -35, -45, -20, -37, -14, -89,
                    -104, 75, -46, -99, -10, -60, -77, -67,
                    -98, 80, -100, -40, -15, -42, -15, -65,
                    -108, 64, -100, -46, -19, -105, -27, -74,
                    -125, 77, -38, -60, -34, -62, -25, -69,
                    -47, 76, -35, -50, -65, -39, -4, -89,
                    -47, 71, -45, -48, -17, -37, -10, -89,
                    -108, 64, -110, -99, -36, -42, -1, -65,
                    -47, 82, -39, -49, -10, -47, -22, -110,
                    -124, 80, -44, -99, -3, -46, -11, -68,
                    -125, 65, -100, -34, -19, -46, -14, -89,
                    -104, 74, -37, -99, -16, -47, -11, -65,
                    -104, 74, -39, -99, -4, -33, -14, -67,
                    -97, 65, -48, -109,
                ),
                byteArrayOf(-15, 36, -68, -67, -97, -73, -109, -45),
            )
            // Both early failures and the model-file failure share code 2001117, so callers can
            // tell them apart only by their message.
            return TmkTranslationException.failure(2001117, message, null)
        }
        if (!isOfflineLicenseVerified()) {
            val message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    23, -126, -117, -118, 69, 45, -114, 61,
                    -103, 71, 85, 3, -116, -9, -114, -105,
                    108, -114, -43, -61, 115, 116, 38, -31,
                    25, -83, -124, -117, 98, 17, 72, -7,
                    102, -63, -121, -33, 26, 54, 31, -105,
                    101, -84, -33, -47, 115, 122, 1, -58,
                    21, -95, -72, -123, 126, 6, 73, -52,
                    97, -52, -128, -18, 24, 6, 6, 81,
                    -122, 65, 66, 4, -103, -21, -17, 4,
                    -124, 76, 24, 68,
                ),
                byteArrayOf(-16, 36, 48, 109, -1, -110, -82, 113),
            )
            return TmkTranslationException.failure(2001117, message, null)
        }

        // Resolved before startTime is taken, so its cost is not counted in the logged duration.
        val modelRootDirectory = resolveOfflineModelRootDirectory(context, config)
        val startTime = System.currentTimeMillis()
        val applicationContext = context.applicationContext
        val fog = StringFogHelper.fogImpl
        val sourceLang = config.sourceLang
        val targetLang = config.targetLang
        val scenario = resolveOfflineChannelScenario(config)
        // Each flag stays on unless its extra param holds the disabling value
        val firstExtraEnabled = config.extraParams[
            fog.decrypt(
                byteArrayOf(60, 58, 33, 28, -67, -105, -40, 75, 45),
                byteArrayOf(89, 84, 64, 126, -47, -14, -121, 38),
            )
        ] as? String != fog.decrypt(
            byteArrayOf(-28, 40, -12, -20, -49),
            byteArrayOf(-126, 73, -104, -97, -86, 20, 59, -126),
        )
        val secondExtraEnabled = config.extraParams[
            fog.decrypt(
                byteArrayOf(4, -25, -57, -36, -44, 86, -114, 93, 21, -6),
                byteArrayOf(97, -119, -90, -66, -72, 51, -47, 41),
            )
        ] as? String != fog.decrypt(
            byteArrayOf(9, -51, -117, 124, 35),
            byteArrayOf(111, -84, -25, 15, 70, -20, 113, 50),
        )
        // Receives the application context rather than the caller's, plus the two flags computed
        // above; a ValidationFailure result carries the message, missing path and model package
        // used below.
        val result = OfflineModelValidator.validate(
            applicationContext,
            sourceLang,
            targetLang,
            modelRootDirectory,
            scenario,
            firstExtraEnabled,
            secondExtraEnabled,
        )
        // Logs the elapsed time whether validation passed or failed, passing config.extraParams
        // along with the entry.
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(
                byteArrayOf(-104, 108, -102, 34, -38, 125, 28, 53),
                byteArrayOf(-49, 35, -56, 105, -100, 49, 83, 98),
            ),
            "offline model validation durationMs=" + (System.currentTimeMillis() - startTime),
        )
        if (result is ValidationFailure) {
            // Appends the model root directory, the missing path and the package name, so the
            // error shows which file was not found and where it was searched.
            val message = result.message + ". modelRootDirectory=" + modelRootDirectory +
                " missingPath=" + result.missingPath + " package=" + result.modelPackage.packageName
            return TmkTranslationException.failure(2001117, message, null)
        }
        return null
    }

    fun registerLicenseGate() {
        // Without a context the gate cannot register, so the call does nothing; calling it again
        // after context is set will register then.
        if (!this::context.isInitialized) {
            return
        }
        val gate = licenseGate
        // Forwards each status the gate reports to onNetworkStatusChanged; the listener is
        // assigned before register is called.
        gate.listener = { status -> onNetworkStatusChanged(status) }
        gate.register(context)
    }

    fun requireContext(): Context {
        // Both checks are needed: initialized alone does not prove the lateinit context was
        // assigned, and an assigned context alone does not mean setup finished.
        if (initialized && this::context.isInitialized) {
            return context
        }
        val message = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -109, -68, -17, 91, 59, 4, -51, -82,
                -87, -106, -51, 15, 60, 10, -43, -25,
                -70, -99, -64,
            ),
            byteArrayOf(-64, -8, -92, 123, 85, 107, -71, -114),
        )
        // Unlike validateOfflineConfig, this throws the exception rather than returning it, using
        // code 2001101.
        throw TmkTranslationException.failure(2001101, message, null)
    }
}
