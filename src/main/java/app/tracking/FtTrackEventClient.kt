/*
 * Adapts the TmkTrackEventClient interface onto the FTStatManager and StatTracker SDK. configure
 * initializes the SDK from the config and registers FTStatManager, track forwards events and flush
 * sends pending stats. View start and stop go through reflection: loadStatInstance resolves an
 * instance through a static method, then a method whose name comes from StringFogHelper is called
 * on it.
 */
package app.tracking

import android.content.Context
import co.rendania.sdk.trackevent.TmkTrackEventClient
import co.rendania.sdk.trackevent.TmkTrackEventConfig
import co.rendania.stat.FTStatManager
import co.rendania.stat.StatServiceFactory
import co.rendania.stat.StatTracker
import co.rendania.translation.StringFogHelper

class FtTrackEventClient : TmkTrackEventClient {
    override fun configure(context: Context, config: TmkTrackEventConfig) {
        // The config values are passed by position, so their order must match sdkInit's parameter
        // order.
        FTStatManager.sdkInit(
            config.diagnosisConsoleEnabled,
            config.datawayUrl,
            config.clientToken,
            config.rumAppId,
            config.enableTrack,
            config.isDebug,
        )
        StatServiceFactory.set(FTStatManager)
    }

    override fun track(eventName: String, eventType: String, properties: Map<String, Any?>) {
        // A new HashMap copy is passed, so changes the tracker makes to it never reach the
        // caller's map.
        StatTracker.trackEvent(eventName, eventType, HashMap(properties))
    }

    override fun flush() {
        FTStatManager.sendStat()
    }

    override fun startView(viewName: String, properties: Map<String, Any?>) {
        // If no instance can be resolved, the view call is dropped without an error.
        val statInstance = loadStatInstance() ?: return
        // getMethod finds only public methods with a (String, HashMap) signature. Failures from
        // the lookup or invoke propagate to the caller here, unlike in loadStatInstance.
        statInstance.javaClass.getMethod(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            String::class.java,
            HashMap::class.java,
        )
            .invoke(statInstance, viewName, HashMap(properties))
    }

    override fun stopView(properties: Map<String, Any?>) {
        val statInstance = loadStatInstance() ?: return
        // Same lookup as startView, but with a single HashMap parameter.
        statInstance.javaClass.getMethod(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            HashMap::class.java,
        )
            .invoke(statInstance, HashMap(properties))
    }

    companion object {
        // Resolves the stat instance through a static accessor found by reflection; null if unavailable.
        @JvmStatic
        fun loadStatInstance(): Any? {
            // runCatching turns any failure, such as a missing class or method or an exception
            // from invoke, into null.
            return runCatching {
                val className = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -91, 14, -11, -11, -121, -49, -35, -25, -94, 10, -74, -99, -75, -23, -90,
                        -39, -127, 13, -9, -71, -128, -41, -66, -11, -88, 0, -1, -66, -109,
                    ),
                    byteArrayOf(-58, 97, -104, -37, -31, -69, -13, -108),
                )
                val methodName = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-61, -3, 95, -79, -41, 76, 122, 55),
                )
                // invoke(null) requires the resolved no-argument method to be static.
                Class.forName(className).getMethod(methodName).invoke(null)
            }.getOrNull()
        }
    }
}
