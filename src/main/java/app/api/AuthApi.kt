/*
 * Issues an auth token by POSTing a caller-built JSON body, with signing headers taken from
 * AuthTokenIssueHeaders, to the endpoint path held in baseUrl. buildUrl resolves that path against
 * UrlConfig, and the request runs synchronously on ApiClient's logging client. The reply is parsed
 * as a BaseResponse envelope through AuthTokenResponseType. Non-2xx statuses, non-zero business
 * codes and missing data each raise IllegalStateException, while I/O errors from execute propagate
 * as thrown.
 */
package app.api

import auth.AuthTokenIssueHeaders
import auth.AuthTokenIssueResponse
import co.rendania.translation.StringFogHelper
import co.rendania.translation.auth.SensitiveDataMasker
import com.google.gson.Gson
import model.BaseResponse
import network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AuthApi {
    @JvmField
    val baseUrl = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(74, 44, -3, -98, 106, 86, 14, -63, 64, 43, -22, -46, 44, 81, 18, -33, 64),
        byteArrayOf(37, 69, -103, -3, 69, 34, 97, -86)
    )
    @JvmField
    val jsonMediaType = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(
            27, 105, 18, 71, -45, -52, 74, 86, 19, 118, 12, 4, -48, -36, 68, 76,
            65, 57, 1, 67, -37, -35, 88, 71, 14, 36, 23, 95, -36, -126, 19
        ),
        byteArrayOf(122, 25, 98, 43, -70, -81, 43, 34)
    ).toMediaType()
    @JvmField
    val gson = Gson()

    @JvmStatic
    fun requestToken(
        headers: AuthTokenIssueHeaders,
        bodyJson: String
    ): AuthTokenIssueResponse {
        // bodyJson is sent exactly as given, so the caller must supply valid JSON; toJsonString
        // helps with quoting string values.
        val request = Request.Builder()
            .url(buildUrl(baseUrl))
            .post(bodyJson.toRequestBody(jsonMediaType))
            .addHeader(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
            )
            .addHeader(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), headers.clientId)
            .addHeader(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), headers.timestamp)
            .addHeader(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), headers.nonce)
            .addHeader(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), headers.signature)
            .apply {
                // The tenant header is added only for a non-null, non-blank tenantId, so a value
                // of only spaces skips the header instead of sending it.
                headers.tenantId
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        addHeader(
                            StringFogHelper.fogImpl.decrypt(
                                byteArrayOf(),
                                byteArrayOf(125, -8, 79, -84, -21, -79, 62, 120)
                            ),
                            it
                        )
                    }
            }
            .build()

        // execute() blocks the calling thread until the response or an I/O error arrives.
        val response = ApiClient.loggingClient.value.newCall(request).execute()
        response.use {
            // The body is read once, before the status check, so the error message can include it;
            // use closes the response afterwards.
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // The body is masked before it goes into the exception text, because exception
                // messages may be logged.
                throw IllegalStateException("Auth token issue failed: http=${it.code} body=${SensitiveDataMasker.maskSensitive(body)}")
            }
            // A 2xx reply can still fail: HTTP 200 with envelope code 1001 throws below, and only
            // code 0 with non-null data returns.
            val wrapped = gson.fromJson<BaseResponse<AuthTokenIssueResponse>>(body, AuthTokenResponseType().type)
            if (wrapped.code != 0) {
                throw IllegalStateException("Auth token issue business failed: code=${wrapped.code} message=${wrapped.message}")
            }
            return wrapped.data ?: throw IllegalStateException("Auth token issue returned no data")
        }
    }

    /**
     * Gson encodes a String as a quoted, escaped JSON literal, so a"b becomes "a\"b" and can be
     * placed into bodyJson.
     */
    @JvmStatic
    fun toJsonString(value: String): String = gson.toJson(value)
}
