/*
 * Provides the Retrofit instance for network calls. It is built lazily over OkHttp clients and
 * rebuilt whenever UrlConfig.captainUrl changes. A base client has 60-second timeouts and, when
 * console diagnosis is on, a body-level logging interceptor whose lines are masked before they
 * reach the SDK log. The default client extends the base client with HeaderInterceptor.
 * getRetrofit keeps the Retrofit and the URL it was built for in two volatile fields and rebuilds
 * under a lock once they no longer match.
 */
package network

import app.config.UrlConfig
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.SensitiveDataMasker
import interceptor.HeaderInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * Each line goes through SensitiveDataMasker first, so the SDK log only receives the masked
     * form.
     */
    private fun logNetwork(message: String) {
        SdkDiagnosisManager.logLingCastNetwork(SensitiveDataMasker.maskSensitive(message))
    }

    internal val loggingClient: Lazy<OkHttpClient> = lazy { createLoggingClient() }
    private val defaultClient: OkHttpClient by lazy { createDefaultClient() }

    @Volatile
    internal var retrofit: Retrofit? = null
    @Volatile
    internal var baseUrl: String? = null

    /**
     * isConsoleEnabled is checked once, when the lazy client is first built; switching console
     * logging later does not add or remove the interceptor.
     */
    private fun createLoggingClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .callTimeout(60, TimeUnit.SECONDS)
            .connectTimeout( 60,TimeUnit.SECONDS)
            .readTimeout(60,TimeUnit.SECONDS)
            .writeTimeout( 60,TimeUnit.SECONDS)

        if (SdkDiagnosisManager.isConsoleEnabled()) {
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                logNetwork(message)
            }
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)

            builder.addInterceptor(loggingInterceptor)
        }
        return builder.build()
    }

    /**
     * newBuilder keeps the base client's interceptors, timeouts and connection pool, then adds
     * HeaderInterceptor after the logging interceptor. Application interceptors run in the order
     * they were added, so a logged request appears as it was before HeaderInterceptor changed it.
     */
    private fun createDefaultClient(): OkHttpClient {
        return loggingClient.value
            .newBuilder()
            .addInterceptor(HeaderInterceptor())
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit throws unless the base URL ends in "/", so captainUrl must keep that form. Example:
     * the first call with URL A builds and caches; later calls with A return without locking; once
     * captainUrl becomes B, the next call rebuilds.
     */
    fun getRetrofit(): Retrofit {
        val url = UrlConfig.captainUrl
        // baseUrl is read before retrofit and written after it, so a matching baseUrl never
        // comes with the previous client
        val cachedUrl = baseUrl
        val cached = retrofit
        if (cached != null && cachedUrl == url) {
            return cached
        }
        // Checks again under the lock, so threads that passed the fast path together with the same
        // new URL build only one instance.
        synchronized(this) {
            val current = retrofit
            if (current != null && baseUrl == url) {
                return current
            }
            val created = Retrofit.Builder()
                .baseUrl(url)
                .client(defaultClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            retrofit = created
            baseUrl = url
            SdkDiagnosisManager.logLingCastNetwork("Retrofit baseUrl=$url")
            return created
        }
    }
}
