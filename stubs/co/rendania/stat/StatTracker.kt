/*
 * Stand-in for the vendor telemetry service's event API: hands events to the manager registered
 * with StatServiceFactory; without one the event is dropped.
 */
package co.rendania.stat

object StatTracker {
    fun trackEvent(eventName: String, eventType: String, props: HashMap<String, Any?>) {
        StatServiceFactory.get()?.track(StatEvent(eventName, eventType, HashMap(props)))
    }
}
