/*
 * Keeps the request endpoint roots as mutable process-wide state: a base URL and two roots derived
 * from it. Their defaults are decrypted through StringFogHelper.fogImpl when the object initializes.
 * setUrl and applyBaseUrl replace all three only after a check through isHttpUrl, and otherwise
 * leave them as they were. applyBaseUrl first passes its input through normalizeUrl, which trims
 * it and ensures it ends with a slash.
 */
package app.config

import channel.DeviceInfoProvider
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper

object UrlConfig {

    /**
     * Tag passed to every SdkDiagnosisManager.d call in this object.
     */
    val logTag = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-94, -21, 27, 33, 52, 75, -56, 25, -99),
        byteArrayOf(-15, -101, 126, 68, 87, 35, -99, 107)
    )

    /**
     * 业务请求baseURI
     */
    var baseUrl: String =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -98, -73, 8, 91, 98, 41, -29, 73, -126, -82, 23, 6, 101, 97, -83, 8,
                -123, -81, 29, 95, 120, 124, -94, 75, -126, -90, 15, 95, 63, 103, -91, 11,
                -109, -88, 25, 95, 101, 127, -87, 72, -104, -90, 8, 4, 112, 99, -91, 21,
                -39
            ),
            byteArrayOf(-10, -61, 124, 43, 17, 19, -52, 102)
        )

    /**
     * 业务请求baseURI + "app/"
     */
    var businessUrl: String =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                27, 91, -15, -55, -102, 1, 48, -26, 7, 66, -18, -108, -99, 73, 126, -89,
                0, 67, -28, -51, -128, 84, 113, -28, 7, 74, -10, -51, -57, 79, 118, -92,
                22, 68, -32, -51, -99, 87, 122, -25, 29, 74, -15, -106, -120, 75, 118, -70,
                92
            ),
            byteArrayOf(115, 47, -123, -71, -23, 59, 31, -55)
        )

    /**
     * 业务请求baseURI+ "channel/"
     */
    var captainUrl: String =
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -61, 50, -6, 104, 11, 115, -1, -120, -33, 43, -27, 53, 12, 59, -79, -55,
                -40, 42, -17, 108, 17, 38, -66, -118, -33, 35, -3, 108, 86, 61, -71, -54,
                -50, 45, -21, 108, 12, 37, -75, -119, -59, 35, -6, 55, 25, 57, -71, -44,
                -124
            ),
            byteArrayOf(-85, 70, -114, 24, 120, 73, -48, -89)
        )

    init {
        // makes sure DeviceInfoProvider is initialized
        DeviceInfoProvider
    }

    /**
     * Returns false and changes nothing if either argument fails isHttpUrl. project is only
     * logged. Like applyBaseUrl, businessUrl becomes the root + "app/".
     */
    fun setUrl(project: DeviceInfoProvider, businessUrl: String, captainUrl: String): Boolean {
        SdkDiagnosisManager.d(logTag, "setUrl,project:$project businessUrl:$businessUrl ,captainUrl:$captainUrl")

        // The check runs before any assignment, so a rejected call cannot leave the three fields
        // partly updated.
        if (!isHttpUrl(businessUrl) || !isHttpUrl(captainUrl)) {
            return false
        }

        // "/" is appended unless the input already ends with the decrypted suffix, so the stored
        // value never depends on how the caller wrote the end.
        UrlConfig.baseUrl = if (!businessUrl.endsWith(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(110),
                    byteArrayOf(65, 41, -29, -48, -98, -85, -74, 40)
                )
            )
        ) {
            businessUrl + "/"
        } else {
            businessUrl
        }

        UrlConfig.businessUrl = if (!businessUrl.endsWith(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(35),
                    byteArrayOf(12, 72, 11, -64, 85, -34, -30, 10)
                )
            )
        ) {
            businessUrl + "/app/"
        } else {
            businessUrl + "app/"
        }

        // Both branches end in "channel/". The extra "/" is added only when captainUrl lacks the
        // decrypted suffix.
        UrlConfig.captainUrl = if (!captainUrl.endsWith(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-35),
                    byteArrayOf(-14, 14, 60, -46, -87, -89, 67, 17)
                )
            )
        ) {
            captainUrl + "/channel/"
        } else {
            captainUrl + "channel/"
        }

        return true
    }

    /**
     * Returns false with all fields untouched when normalizeUrl rejects the input. Otherwise, for
     * a normalized root N, the fields become N, N + "app/" and N + "channel/".
     */
    fun applyBaseUrl(url: String): Boolean {
        val normalized = normalizeUrl(url) ?: return false
        // Referencing the object forces its initialization, as the init block does, before the
        // fields change.
        DeviceInfoProvider
        baseUrl = normalized
        businessUrl = normalized + "app/"
        captainUrl = normalized + "channel/"
        SdkDiagnosisManager.d(logTag, "applyBaseURL baseUrl:$baseUrl businessUrl:$businessUrl captainUrl:$captainUrl")
        return true
    }

    /**
     * Does a case-sensitive startsWith against two decrypted prefixes without trimming, so leading
     * whitespace makes a URL fail here. A rejected URL is logged.
     */
    fun isHttpUrl(url: String): Boolean {
        val isValid = url.startsWith(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-93, -115, 7, -86, 47, 29, 37),
                byteArrayOf(-53, -7, 115, -38, 21, 50, 10, 122)
            )
        ) || url.startsWith(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(8, 110, -39, -77, 20, -36, -7, 65),
                byteArrayOf(96, 26, -83, -61, 103, -26, -42, 110)
            )
        )
        if (!isValid) {
            SdkDiagnosisManager.d(logTag, "url不合法:[$url] 必须以http/https开头")
        }
        return isValid
    }

    /**
     * Trims before validating, so surrounding whitespace is accepted here but not in setUrl.
     * Returns null for a rejected URL, otherwise the trimmed value with "/" appended unless it
     * already ends with the decrypted suffix.
     */
    fun normalizeUrl(url: String): String? {
        val trimmed = url.trim()
        if (!isHttpUrl(trimmed)) return null
        return if (trimmed.endsWith(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-1),
                    byteArrayOf(-48, 8, 13, -79, -108, -102, -122, -95)
                )
            )
        ) trimmed else trimmed + "/"
    }
}
