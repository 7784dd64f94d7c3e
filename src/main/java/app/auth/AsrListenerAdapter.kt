/*
 * Adapts SDK listener events to an AsrResultCallback, forwarding parsed text.
 */
package app.auth

import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.AsrResultCallback

internal class AsrListenerAdapter(
    private val sdk: co.rendania.offlinesdk.TmkOfflineSdk,
    private val callback: AsrResultCallback
) : TmkOfflineSdk.AsrListener {
    override fun onResult(status: Int, payload: String?) {
        // Payloads that parse to null are dropped. Status 3 passes true as the second argument,
        // and any other status passes false.
        val text = sdk.parseAsrText(payload) ?: return
        callback.onResult(text, status == 3)
    }

    override fun onLog(message: String) {
        // Log messages are ignored.
    }
}
