/*
 * Requests a license by serializing a LicenseIssueRequest with Gson and POSTing it to the path in
 * baseUrl, which buildUrl resolves against UrlConfig. The caller's token is sent as a Bearer
 * credential. The call blocks on ApiClient's logging client, and the reply gets the same checks as
 * AuthApi.requestToken. Non-2xx statuses, a non-zero envelope code or null data each throw
 * IllegalStateException; otherwise the LicenseIssueResponse is returned.
 */
package app.api

import auth.LicenseIssueRequest
import auth.LicenseIssueResponse
import co.rendania.translation.StringFogHelper
import co.rendania.translation.auth.SensitiveDataMasker
import com.google.gson.Gson
import model.BaseResponse
import network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object LicenseApi {
    @JvmField
    val baseUrl = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(72, 55, -58, 70, -118, 4, 121, -19, 66, 48, -47, 64, -42, 71, 121, -3, 84, 43, -57),
        byteArrayOf(39, 94, -94, 37, -91, 104, 16, -114)
    )
    @JvmField
    val jsonMediaType = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(
            122, -52, -46, -93, -27, -55, 78, 59, 114, -45, -52, -32, -26, -39, 64, 33,
            32, -100, -63, -89, -19, -40, 92, 42, 111, -127, -41, -69, -22, -121, 23
        ),
        byteArrayOf(27, -68, -94, -49, -116, -86, 47, 79)
    ).toMediaType()
    @JvmField
    val gson = Gson()

    @JvmStatic
    fun requestLicense(
        token: String,
        issueRequest: LicenseIssueRequest
    ): LicenseIssueResponse {
        // The whole request object is serialized here, so field names in the JSON follow
        // LicenseIssueRequest's Gson mapping.
        val body = gson.toJson(issueRequest)
        val request = Request.Builder()
            .url(buildUrl(baseUrl))
            .post(body.toRequestBody(jsonMediaType))
            .addHeader(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
            )
            .addHeader(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()), "Bearer $token")
            .build()

        val response = ApiClient.loggingClient.value.newCall(request).execute()
        response.use {
            // A missing body becomes an empty string, so the error message is still built when
            // there is no body.
            val responseBody = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw IllegalStateException("License issue failed: http=${it.code} body=${SensitiveDataMasker.maskSensitive(responseBody)}")
            }
            // An HTTP 200 with envelope code 2 still throws below; only code 0 with non-null data
            // reaches the return.
            val wrapped = gson.fromJson<BaseResponse<LicenseIssueResponse>>(responseBody, LicenseResponseType().type)
            if (wrapped.code != 0) {
                throw IllegalStateException("License issue business failed: code=${wrapped.code} message=${wrapped.message}")
            }
            return wrapped.data ?: throw IllegalStateException("License issue returned no data")
        }
    }
}
