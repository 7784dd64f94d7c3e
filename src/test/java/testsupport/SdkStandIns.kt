/*
 * Test helper: the cloud stand-in on 127.0.0.1, the SDK initialised against it, and the steps a
 * test repeats (create a server room, create a channel, wait on the main looper). close() destroys
 * the SDK, stops the cloud and resets the in-process RTC/RTM stand-in.
 */
package testsupport

import android.content.Context
import android.os.Looper
import cloud.CloudStandIn
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkTranslationRoom
import io.agora.standin.StandInService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SdkStandIns : AutoCloseable {
    val context: Context = RuntimeEnvironment.getApplication()
    val cloud: CloudStandIn = CloudStandIn().start()

    /** The global config the tests start from: an app id/secret and the stand-in's URL. */
    fun globalConfig(): TmkTransGlobalConfig.Builder = TmkTransGlobalConfig.Builder()
        .setAuth("app-1", "secret-1")
        .setNetworkBaseURL(cloud.baseUrl)

    fun sdkInit(config: TmkTransGlobalConfig = globalConfig().build()): SdkStandIns {
        TmkTranslationSDK.sdkInit(context, config)
        return this
    }

    /** Creates a server room (an error fails the test). */
    fun createRoom(config: TmkTranslationRoomConfig): TmkTranslationRoom {
        var room: TmkTranslationRoom? = null
        TmkTranslationSDK.createTmkTranslationRoom(config, object : CreateRoomCallback {
            override fun onSuccess(room2: TmkTranslationRoom) { room = room2 }
            override fun onError(code: Int, e: TmkTranslationException) { throw AssertionError("room $code", e) }
        })
        return await("room") { room }
    }

    /** What createTranslationChannel answered: the channel, or the error code. */
    class Created(val channel: TmkTranslationChannel?, val code: Int?, val error: TmkTranslationException? = null)

    /** Starts a channel creation; the outcome fills the returned holder (see awaitCreated). */
    fun createChannel(
        config: TmkTransChannelConfig,
        listener: TmkTranslationListener?,
        options: TmkCreateChannelOptions = TmkCreateChannelOptions(),
        outcome: (Created) -> Unit,
    ): Cancelable = TmkTranslationSDK.createTranslationChannel(context, config, listener, object : CreateChannelCallback {
        override fun onSuccess(channel: TmkTranslationChannel) = outcome(Created(channel, null))
        override fun onError(code: Int, e: TmkTranslationException) = outcome(Created(null, code, e))
    }, options)

    /** Creates a channel and waits for its answer. */
    fun openChannel(
        config: TmkTransChannelConfig,
        listener: TmkTranslationListener?,
        options: TmkCreateChannelOptions = TmkCreateChannelOptions(),
    ): Created {
        var created: Created? = null
        createChannel(config, listener, options) { created = it }
        return await("channel") { created }
    }

    /** Runs the main looper until value gives non-null (or fails after timeoutMs). */
    fun <T> await(what: String, timeoutMs: Long = 20_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits until condition holds. */
    fun awaitTrue(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        await(what, timeoutMs) { if (condition()) true else null }
    }

    override fun close() {
        try {
            TmkTranslationSDK.destroy()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            cloud.close()
            StandInService.reset()
        }
    }
}
