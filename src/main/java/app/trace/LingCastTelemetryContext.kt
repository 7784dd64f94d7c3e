/*
 * Carries the language pair, mode, engine and device type for telemetry, plus the app, device,
 * user and room it is reported for. The languages, mode, engine and identities default to empty
 * strings and deviceType defaults to the value from StringFogHelper.
 */
package app.trace

import co.rendania.translation.StringFogHelper

data class LingCastTelemetryContext(
    val sourceLanguage: String = "",
    val targetLanguage: String = "",
    val modeName: String = "",
    val transEngineName: String = "",
    val deviceType: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(71, 37, 81, 109, -73, -12, 85),
        byteArrayOf(50, 75, 58, 3, -40, -125, 59, -40)
    ),
    val appKey: String = "",
    val deviceSn: String = "",
    val userId: String = "",
    val roomId: String = "",
)
