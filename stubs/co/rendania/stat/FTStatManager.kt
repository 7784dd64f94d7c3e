/*
 * Stand-in for the vendor telemetry service: FTStatManager keeps, in memory, the settings it is
 * initialised with and every event it is sent, readable by tests; sendStat moves the pending
 * events to the sent list (no network).
 */
package co.rendania.stat

/** One tracked event. */
data class StatEvent(val name: String, val type: String, val properties: Map<String, Any?>)

/** The settings given to [FTStatManager.sdkInit]. */
data class StatConfig(
    val consoleEnabled: Boolean,
    val datawayUrl: String,
    val clientToken: String,
    val rumAppId: String,
    val enableTrack: Boolean,
    val isDebug: Boolean,
)

object FTStatManager {
    @Volatile
    var config: StatConfig? = null
        private set

    private val pending = ArrayList<StatEvent>()
    private val sent = ArrayList<StatEvent>()

    fun sdkInit(
        consoleEnabled: Boolean,
        datawayUrl: String,
        clientToken: String,
        rumAppId: String,
        enableTrack: Boolean,
        isDebug: Boolean,
    ) {
        config = StatConfig(consoleEnabled, datawayUrl, clientToken, rumAppId, enableTrack, isDebug)
    }

    /** Keeps the event while tracking is on; dropped before sdkInit or with enableTrack false. */
    fun track(event: StatEvent): Boolean {
        if (config?.enableTrack != true) return false
        synchronized(this) { pending.add(event) }
        return true
    }

    /** Sends (here: moves to [sentEvents]) every pending event. */
    fun sendStat() {
        synchronized(this) {
            sent.addAll(pending)
            pending.clear()
        }
    }

    val sentEvents: List<StatEvent> get() = synchronized(this) { sent.toList() }

    /** Every event kept, sent first. */
    val events: List<StatEvent> get() = synchronized(this) { sent + pending }

    fun clear() {
        synchronized(this) {
            pending.clear()
            sent.clear()
        }
        config = null
    }
}
