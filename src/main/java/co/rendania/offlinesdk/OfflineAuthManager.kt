/*
 * Routes license apply, check and clear calls to TmkOfflineSdk, and every SDK-facing method first
 * calls OfflineSdkInitializer.ensureInitialized with the application context, so callers need no
 * setup order of their own. Both apply methods turn the SDK's returned status into an AuthResult
 * through AuthStatusMapper. Blank raw JSON returns EMPTY_LICENSE without initializing or calling
 * the SDK. clearAuth deletes the local license file and then resets the SDK's auth state.
 */
package co.rendania.offlinesdk

import android.content.Context
import app.auth.AuthResult
import app.auth.AuthStatusMapper
import app.auth.OfflineSdkInitializer
import co.rendania.offline.TmkOfflineSdk
import co.rendania.translation.StringFogHelper
import java.io.File

/**
 * 授权管理（License 申请/校验/清除）统一入口。
 */
object OfflineAuthManager {
    // 本地授权文件名（加密存储）
    private val licenseFileName = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(1, -87, -123, -87, 46, 10, -13, 2, 42, -89, -113, -107, 39, 26, -87, 14, 20, -80),
        byteArrayOf(117, -60, -18, -10, 79, 127, -121, 106),
    )

    // 每次访问时解密
    val deviceKeyTag: String
        get() = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -95, -32, 36, 32, 10, -46, 35, -57, -89, -5, 126, 56, 6, -111, 53, -51,
                -93, -4, 36, 39, 7, -44, 104, -56, -89, -7, 99, 55, 6, -32, 45, -55, -69,
            ),
            byteArrayOf(-62, -113, 10, 84, 99, -65, 70, -84),
        )

    /**
     * Removes the on-disk license first, then clears the SDK's in-memory auth state through
     * clearLicenseAuth, so both are reset in one call.
     */
    fun clearAuth(context: Context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the lookup
        // falls back to internal app storage.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val licenseFile = File(base, licenseFileName)
        if (licenseFile.exists()) {
            licenseFile.delete()
        }
        clearLicenseAuth(context)
    }

    fun applyLicenseFile(
        context: Context,
        licenseFilePath: String,
        clientSecret: String,
    ): AuthResult {
        val appContext = context.applicationContext
        OfflineSdkInitializer.ensureInitialized(appContext)
        return AuthStatusMapper.fromStatus(
            TmkOfflineSdk.applyLicense(licenseFilePath, clientSecret),
        )
    }

    fun applyLicenseRawJson(
        context: Context,
        rawJson: String,
        clientSecret: String,
    ): AuthResult {
        // Empty or whitespace-only input, e.g. "  ", is rejected here.
        if (rawJson.isBlank()) return AuthResult.EMPTY_LICENSE
        val appContext = context.applicationContext
        OfflineSdkInitializer.ensureInitialized(appContext)
        return AuthStatusMapper.fromStatus(
            TmkOfflineSdk.applyLicenseRawJson(rawJson, clientSecret),
        )
    }

    fun hasValidLicense(context: Context): Boolean {
        val appContext = context.applicationContext
        OfflineSdkInitializer.ensureInitialized(appContext)
        return TmkOfflineSdk.hasValidLicense()
    }

    fun clearLicenseAuth(context: Context) {
        val appContext = context.applicationContext
        OfflineSdkInitializer.ensureInitialized(appContext)
        TmkOfflineSdk.clearAuthState()
    }
}
