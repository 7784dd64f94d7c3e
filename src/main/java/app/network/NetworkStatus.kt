/*
 * The device's network state as the SDK's network monitor (network.LicenseGate) reports it; value
 * is the text written to the network log.
 */
package app.network

enum class NetworkStatus(val value: String) {
    AVAILABLE("available"),
    UNAVAILABLE("unavailable"),
}
