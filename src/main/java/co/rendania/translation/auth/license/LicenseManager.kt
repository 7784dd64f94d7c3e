/*
 * Produces an offline translation capability for the device, using a cached license when possible
 * and otherwise issuing a new one. loadLicense decrypts the cache file with the trimmed Android id
 * through cache. buildResult parses the license and has validator apply it, and both paths use it
 * to build an OfflineCapability. A rejected or unreadable cache entry is cleared from both
 * validator and cache before issueLicense runs. issueLicense requests a license with the session
 * public key, writes it encrypted to the cache file, and then evaluates it through the same
 * buildResult path.
 */
package co.rendania.translation.auth.license

import android.content.Context
import auth.AuthTokenIssueRequest
import auth.LicenseIssueRequest
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import app.auth.AuthResult
import java.util.Base64

internal class LicenseManager {
    /**
     * Owns the license file location, its cipher and the removal of the stored file, and is used
     * on both the load and the issue path.
     */
    @JvmField val cache: LicenseFileStore = LicenseFileStore()
    @JvmField val parser: LicenseParser = LicenseParser
    /**
     * Declared as LicenseStore but created as a LicenseSession, so the cast in issueLicense that
     * reaches the session public key succeeds.
     */
    @JvmField val gateway: LicenseStore = LicenseSession()
    @JvmField val api: LicenseVerifier = LicenseFileReader
    @JvmField val validator: OfflineLicenseApi = OfflineLicenseProvider

    fun loadLicense(context: Context, authCode: String, androidId: String): OfflineCapability {
        val appContext = context.applicationContext
        // The trimmed id both decrypts the cache and encrypts newly stored licenses, so
        // surrounding whitespace never changes the key.
        val normalizedAndroidId = androidId.trim()
        // A blank id fails with IllegalArgumentException before any file or network access.
        require(normalizedAndroidId.isNotBlank()) {
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(29, -4, -93, -116, 53, -93, 13, 83, 29, -30, -81, -99, 123, -66, 45, 22, 27, -3, -70, -99, 34),
                byteArrayOf(126, -112, -54, -23, 91, -41, 94, 54)
            )
        }
        if (cache.getLicenseFile(appContext).exists()) {
            // A cached license exists: use it if still valid, otherwise drop it and reissue
            try {
                SdkDiagnosisManager.logSdk(logTag, "auth.license.cache_hit path=${cache.getLicenseFile(appContext).absolutePath}")
                // Any exception thrown here, or by parsing or applying in buildResult, lands in
                // the catch below and forces a reissue.
                val cipherText = cache.checkLicense(appContext, normalizedAndroidId)
                logRawLicense(cipherText, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
                val cachedResult = buildResult(appContext, cipherText, normalizedAndroidId)
                // A VALID and usable result returns at once. VALID but unusable, and each listed
                // rejection status, fall through to clearing and reissue. Any other status returns
                // the cached result without a reissue.
                when {
                    cachedResult.authStatus == AuthResult.VALID && cachedResult.isUsable -> return cachedResult
                    cachedResult.authStatus == AuthResult.VALID && !cachedResult.isUsable -> {
                        SdkDiagnosisManager.logSdk(
                            logTag,
                            StringFogHelper.fogImpl.decrypt(
                                byteArrayOf(78, 12, -105, -91, -73, 30, -96, -64, 74, 23, -112, -88, -73, 17, -88, -64, 71, 28, -68, -88, -31, 2, -96, -47, 74, 29),
                                byteArrayOf(47, 121, -29, -51, -103, 114, -55, -93)
                            ),
                            'W'
                        )
                    }
                    cachedResult.authStatus == AuthResult.EXPIRED ||
                        cachedResult.authStatus == AuthResult.INVALID_SIGNATURE ||
                        cachedResult.authStatus == AuthResult.DEVICE_MISMATCH ||
                        cachedResult.authStatus == AuthResult.APP_MISMATCH ||
                        cachedResult.authStatus == AuthResult.MODEL_MISMATCH ||
                        cachedResult.authStatus == AuthResult.REVOKED -> {
                        SdkDiagnosisManager.logSdk(logTag, "auth.license.cache_invalid status=${cachedResult.authStatus.code}", 'W')
                    }
                    else -> return cachedResult
                }
                // Clearing both the validator state and the stored file lets the reissue below
                // start from nothing.
                validator.clearLicense(appContext)
                cache.clearLicense(appContext)
            } catch (error: Throwable) {
                // Catches Throwable, so failures in decryption, parsing or applying lead to a
                // reissue instead of failing the load.
                SdkDiagnosisManager.logSdk(
                    logTag,
                    "auth.license.cache_decrypt_failed action=reissue_required error=" + error.message,
                    'W'
                )
                validator.clearLicense(appContext)
                cache.clearLicense(appContext)
            }
        } else {
            SdkDiagnosisManager.logSdk(
                logTag,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(22, 121, -62, -48, 89, 89, -107, -60, 18, 98, -59, -35, 89, 86, -99, -60, 31, 105, -23, -43, 30, 70, -113, -50, 25, 107),
                    byteArrayOf(119, 12, -74, -72, 119, 53, -4, -89)
                )
            )
        }
        // Reached when there is no cache file, or when the cached license was rejected or
        // unreadable.
        return issueLicense(appContext, authCode, normalizedAndroidId)
    }

    fun issueLicense(context: Context, authCode: String, androidId: String): OfflineCapability {
        val token = (gateway as LicenseSession).session.getPublicKeyBase64()
        val platform = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(48, 42, 69, 100, -4, 20, 78),
            byteArrayOf(81, 68, 33, 22, -109, 125, 42, -12)
        )
        val request = LicenseIssueRequest(
            token,
            AuthTokenIssueRequest.AppBinding(platform, context.packageName),
            appKey
        )
        val startedAt = System.currentTimeMillis()
        SdkDiagnosisManager.logSdk(
            logTag,
            "auth.license.issue.start packageName=" + context.packageName +
                " modelBundleVersion=offline-pack-260520"
        )
        val issuedLicense = try {
            // Any Exception from the verifier is logged and rethrown as IllegalStateException with
            // the original as cause, so callers see a single exception type when issuance fails.
            api.verify(authCode, request)
        } catch (e: Exception) {
            SdkDiagnosisManager.logSdk(
                logTag,
                "auth.license.reissue_failed network_or_auth_required error=" + e.message,
                'E'
            )
            throw IllegalStateException(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -112, 46, 87, -56, -20, -126, 26, 35, 53, -64, -71, 75, 20, 65, -105, -115, 107, -94, -69, 59,
                        103, 85, -50, -21, 104, -30, -37, 17, 14, 25, -48, -76, 58, -28, -76, 75, 29, 84, -104, -66,
                        77, -96, -113, 49, 100, 121, -23, -22, 85, -13, -46, 48, 1, 24, -6, -114, 59, -6, -102
                    ),
                    byteArrayOf(-36, 71, 52, -83, -126, -15, 127, 3)
                ),
                e
            )
        }
        // Invalid Base64 throws IllegalArgumentException from the decoder, and it is not caught
        // here. Decoded text that is blank becomes null and is rejected by checkNotNull.
        val decodedLicense = String(
            Base64.getDecoder().decode(issuedLicense.license),
            Charsets.UTF_8
        ).takeIf { it.isNotBlank() }
        checkNotNull(decodedLicense) {
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(41, 62, -82, 46, 71, 53, -127, 115, 23, 50, -66, 59, 70, 40, -105, 54, 69, 51, -88, 40, 70, 34, -127, 115, 3, 54, -92, 39, 76, 34),
                byteArrayOf(101, 87, -51, 75, 41, 70, -28, 83)
            )
        }
        // Wall-clock time since the request started. For example, a start at 1000 ms and an end at
        // 1350 ms gives durationMs 350, which covers the verify call and the decoding.
        val durationMs = System.currentTimeMillis() - startedAt
        SdkDiagnosisManager.logSdk(
            logTag,
            "auth.license.issue.success durationMs=" + durationMs +
                " licenseId=" +
                (issuedLicense.licenseId ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(77, -18, 20),
                    byteArrayOf(35, -121, 120, 11, 49, 71, 114, -75)
                )) +
                " licenseLength=" +
                issuedLicense.license.length
        )
        logRawLicense(decodedLicense, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
        // Store the license encrypted with the device id
        val licenseFile = cache.getLicenseFile(context)
        // Creates the directory if it is missing. The file is written before validation, so a
        // non-VALID license stays cached and is examined again on the next loadLicense.
        licenseFile.parentFile?.mkdirs()
        licenseFile.writeText(cache.cipher.encrypt(decodedLicense, androidId), Charsets.UTF_8)
        val result = buildResult(context, decodedLicense, androidId)
        // A non-VALID status is returned to the caller, not thrown, and its failureReason carries
        // the status code.
        if (result.authStatus != AuthResult.VALID) {
            return result
        }
        // A VALID license that is not usable is removed from both places and reported as an
        // IllegalStateException, so it is never kept.
        if (!result.isUsable) {
            validator.clearLicense(context)
            cache.clearLicense(context)
            throw IllegalStateException(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(96, 127, -52, 19, 36, -8, 9, -5, 99, 112, -55, 26, 35, -27, 9, -5, 74, 97, -38, 22, 63, -13, 8),
                    byteArrayOf(47, 25, -86, 127, 77, -106, 108, -37)
                )
            )
        }
        return result
    }

    /**
     * Merges the parsed license fields with the status produced by the validator. Exceptions from
     * parsing or applying propagate to the caller.
     */
    fun buildResult(context: Context, license: String, androidId: String): OfflineCapability {
        val parsed = parser.parseLicense(license)
        val status = validator.applyLicense(context, license, androidId)
        SdkDiagnosisManager.logSdk(
            logTag,
            "auth.license.apply.status=" +
                status.code +
                " expiresAt=" +
                (parsed.expiresAtEpochSec ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(57, 11, -56),
                    byteArrayOf(87, 98, -92, 47, -54, -21, 32, 32)
                )) +
                " modelBundleVersion=" +
                (parsed.modelBundleVersion ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-14, 116, 25),
                    byteArrayOf(-100, 29, 117, 2, -88, -92, 29, 13)
                )) +
                " licenseId=" +
                (parsed.licenseId ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(62, 48, 102),
                    byteArrayOf(80, 89, 10, -23, 102, -123, -99, -72)
                ))
        )
        // failureReason is null only for VALID. For any other status, such as EXPIRED, it holds
        // that status code.
        val capability = OfflineCapability(
            authStatus = status,
            languagePairs = parsed.languagePairs,
            includedModelIds = parsed.includedModelIds,
            expiresAtEpochSec = parsed.expiresAtEpochSec,
            modelBundleVersion = parsed.modelBundleVersion,
            licenseId = parsed.licenseId,
            licenseFilePath = cache.getLicenseFile(context).absolutePath,
            failureReason = if (status == AuthResult.VALID) null else status.code
        )
        return capability
    }

    /**
     * Logs only the length, license id and bundle version of a license, never its text. A parse
     * failure is swallowed and the fields fall back to a fixed placeholder, so logging cannot
     * break the load or issue path.
     */
    fun logRawLicense(rawValue: String, source: String) {
        val parsed = try {
            parser.parseLicense(rawValue)
        } catch (error: Throwable) {
            null
        }
        SdkDiagnosisManager.logSdk(
            logTag,
            "auth.license.raw.hidden source=" +
                source +
                " length=" +
                rawValue.length +
                " licenseId=" +
                (parsed?.licenseId ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-85, -20, -60),
                    byteArrayOf(-59, -123, -88, -64, -81, -122, -2, 51)
                )) +
                " modelBundleVersion=" +
                (parsed?.modelBundleVersion ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-31, -55, -110),
                    byteArrayOf(-113, -96, -2, 24, -15, -46, -95, -58)
                ))
        )
    }

    /**
     * Shared by every instance: the tag for all diagnostics in this class and the app key sent
     * with each issue request.
     */
    companion object {
        @JvmField
        val logTag: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-125, -40, 84, 68, 13, 42, -24, 72, -91, -35, 87, 70, 23, 33, -33, 97, -68, -47, 65, 65, 16, 43, -1, 125),
            byteArrayOf(-52, -66, 50, 40, 100, 68, -115, 4)
        )

        @JvmField
        val appKey: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(),
            byteArrayOf(-9, -88, -68, -125, 25, -67, 84, 94)
        )
    }
}
