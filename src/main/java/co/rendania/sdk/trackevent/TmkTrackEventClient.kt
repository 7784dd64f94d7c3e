/*
 * Contract that TmkTrackEvent forwards every call to; implementations may throw, because the
 * facade catches and logs all failures.
 */
package co.rendania.sdk.trackevent

import android.content.Context

interface TmkTrackEventClient {
    fun configure(context: Context, config: TmkTrackEventConfig)
    fun track(
        actionName: String,
        actionType: String,
        properties: Map<String, Any?>
    )

    fun flush()
    fun startView(viewName: String, properties: Map<String, Any?>)
    fun stopView(properties: Map<String, Any?>)
}
