/*
 * Watches the device's default network and hands each change to listener as a NetworkStatus.
 * register watches once until clear ends it, so repeated calls keep the one registration.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.network.NetworkStatus

class LicenseGate {
    @Volatile
    var listener: ((NetworkStatus) -> Unit)? = null

    private var connectivityManager: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun register(context: Context) {
        if (callback != null) return
        val manager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                listener?.invoke(NetworkStatus.AVAILABLE)
            }

            override fun onLost(network: Network) {
                listener?.invoke(NetworkStatus.UNAVAILABLE)
            }
        }
        manager.registerDefaultNetworkCallback(networkCallback)
        connectivityManager = manager
        callback = networkCallback
    }

    @Synchronized
    fun clear() {
        val networkCallback = callback ?: return
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        connectivityManager = null
        callback = null
    }
}
