/*
 * Forwards tracking calls to a replaceable client, which defaults to FtTrackEventClient. Every
 * call is wrapped in runCatching, so failures are logged as warnings and never reach the caller.
 * configure and replaceClient synchronize on lock, while the other calls read client without it.
 * configure applies only to the client that is current at that moment, so a client set through
 * replaceClient is not configured unless configure is called again.
 */
package co.rendania.sdk.trackevent

import android.content.Context
import app.tracking.FtTrackEventClient
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper

object TmkTrackEvent {

    private val lock = Any()

    private var client: TmkTrackEventClient = FtTrackEventClient()

    fun configure(context: Context, config: TmkTrackEventConfig) {
        synchronized(lock) {
            // The client is given the application context rather than the caller's context.
            runCatching { client.configure(context.applicationContext, config) }
                .onFailure {
                    SdkDiagnosisManager.w(logTag, "track configure failed: ${it.message}")
                }
        }
    }

    fun replaceClient(newClient: TmkTrackEventClient) {
        synchronized(lock) {
            // Only the reference is swapped; the new client receives no configuration here.
            client = newClient
        }
    }

    fun track(
        actionName: String,
        actionType: String,
        properties: Map<String, Any?>
    ) {
        // Not locked, so a call made during replaceClient may reach either the old client or the
        // new one.
        runCatching { client.track(actionName, actionType, properties) }
            .onFailure {
                SdkDiagnosisManager.w(
                    logTag,
                    "track failed action=$actionName error=${it.message}"
                )
            }
    }

    fun flush() {
        runCatching { client.flush() }
            .onFailure {
                SdkDiagnosisManager.w(logTag, "track flush failed: ${it.message}")
            }
    }

    fun startView(
        viewName: String,
        properties: Map<String, Any?> = emptyMap()
    ) {
        runCatching { client.startView(viewName, properties) }
            .onFailure {
                SdkDiagnosisManager.w(logTag, "track startView failed: ${it.message}")
            }
    }

    fun stopView(properties: Map<String, Any?> = emptyMap()) {
        runCatching { client.stopView(properties) }
            .onFailure {
                SdkDiagnosisManager.w(logTag, "track stopView failed: ${it.message}")
            }
    }

    /**
     * Decrypted when the object initializes; the methods only read it when they run.
     */
    private val logTag = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-2, 66, 125, -116, 63, -53, -10, 9, -17, 89, 115, -74, 57),
        byteArrayOf(-86, 47, 22, -40, 77, -86, -107, 98)
    )
}
