/*
 * Lists the three network targets a config can select, and decodes two private strings when the
 * file loads.
 */
package co.rendania.translation.config

import co.rendania.translation.StringFogHelper

enum class TmkTranslationNetworkEnvironment(val baseURL: String) {
    TEST(firstEnvironmentString),
    PRODUCTION(secondEnvironmentString),
    // A custom environment has no root of its own: the URL comes from setNetworkBaseURL.
    CUSTOM("")
}

// Encrypted string constants, decrypted when this file's class is loaded.
private val firstEnvironmentString: String = StringFogHelper.fogImpl.decrypt(
    byteArrayOf(
        99, 83, 2, 67, 30, 15, -26, -58, 127, 74, 29, 30, 25, 71, -88, -121,
        120, 75, 23, 71, 4, 90, -89, -60, 127, 66, 5, 71, 67, 65, -96, -124,
        110, 76, 19, 71, 25, 89, -84, -57, 101, 66, 2, 28, 12, 69, -96, -102,
        36
    ),
    byteArrayOf(11, 39, 118, 51, 109, 53, -55, -23)
)

/**
 * Built the same way as the first value, with its own data array and key.
 */
private val secondEnvironmentString: String = StringFogHelper.fogImpl.decrypt(
    byteArrayOf(
        37, -87, -49, -86, -49, 77, -106, 54, 44, -83, -46, -9, -50, 22, -64, 119,
        40, -78, -107, -82, -43, 26, -36, 114, 40, -87, -49, -74, -39, 89, -38, 118,
        98, -68, -53, -77, -49, 88
    ),
    byteArrayOf(77, -35, -69, -38, -68, 119, -71, 25)
)
