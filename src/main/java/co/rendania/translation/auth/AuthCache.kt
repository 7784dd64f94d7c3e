/*
 * Stores an issued auth session in the default MMKV store as JSON under one key, and blanks that
 * entry or a separate offline entry on request. saveAuthInfo blanks the offline entry before
 * writing, so a new online session never sits beside an older offline token. When
 * MMKV.defaultMMKV() returns null, every write is skipped silently.
 */
package co.rendania.translation.auth

import co.rendania.translation.StringFogHelper
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import auth.AuthTokenIssueResponse

object AuthCache {
    /**
     * Key for the session JSON, decrypted once when the object is first used.
     */
    private val authKey = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(62, 37, -111, 108, 110, -80, 21, -113, 21, 59, -97, 64, 114, -80, 30, -126, 21, 62, -56),
        byteArrayOf(74, 72, -6, 51, 1, -39, 113, -20)
    )
    private val offlineKey = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(),
        byteArrayOf(-105, -16, 78, -50, 126, -90, -76, -97)
    )
    private val gson = Gson()

    @JvmStatic
    fun saveAuthInfo(
        info: AuthTokenIssueResponse,
        clientId: String,
        clientPackageName: String,
        tenantId: String?,
        externalUserId: String?,
        installId: String?,
        issuedAt: Long
    ) {
        clearOfflineToken()
        // Server-issued fields first, then the trimmed client-side values
        val cache = info.run {
            // Caller values are trimmed and null optionals become empty strings, e.g. tenantId "
            // t1 " is stored as "t1".
            PersistedOidcSession(
                userToken,
                expiresIn,
                userId,
                this@run.tenantId,
                regionId,
                roles,
                scopes,
                offlineAuthEnabled,
                clientId.trim(),
                clientPackageName.trim(),
                tenantId?.trim().orEmpty(),
                externalUserId?.trim().orEmpty(),
                installId?.trim().orEmpty(),
                issuedAt,
            )
        }
        MMKV.defaultMMKV()?.encode(authKey, gson.toJson(cache))
    }

    @JvmStatic
    fun clearToken() {
        // Writes an empty string instead of removing the key.
        MMKV.defaultMMKV()?.encode(authKey, "")
    }

    @JvmStatic
    fun clearOfflineToken() {
        MMKV.defaultMMKV()?.encode(offlineKey, "")
    }
}
