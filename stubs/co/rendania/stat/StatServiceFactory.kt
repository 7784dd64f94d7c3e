/*
 * Stand-in for the vendor telemetry service's registry: holds the manager that StatTracker sends to.
 */
package co.rendania.stat

object StatServiceFactory {
    @Volatile
    private var manager: FTStatManager? = null

    fun set(manager: FTStatManager?) {
        this.manager = manager
    }

    fun get(): FTStatManager? = manager
}
