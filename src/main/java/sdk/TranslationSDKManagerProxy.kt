/*
 * Hands the signed-in user's token on to the online session code (app.rtm.ConfigProvider), which
 * keeps it for the messaging and translation service.
 */
package sdk

import app.rtm.ConfigProvider

object TranslationSDKManagerProxy {
    @JvmStatic
    fun setUserToken(token: String) {
        ConfigProvider.update(token)
    }
}
