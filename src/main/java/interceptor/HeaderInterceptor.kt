/*
 * Adds the signed-in user's token to every room/dialog request as a bearer token. The token is
 * read per request, so a refreshed token is used by the next call; with no token the request goes
 * out unchanged.
 */
package interceptor

import app.rtm.ConfigProvider
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = ConfigProvider.getToken()
        if (token.isBlank()) {
            return chain.proceed(chain.request())
        }
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
        return chain.proceed(request)
    }
}
