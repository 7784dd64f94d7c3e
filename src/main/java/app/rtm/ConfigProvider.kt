/*
 * Holds the signed-in user's token for the online session code: sign-in hands it on through
 * sdk.TranslationSDKManagerProxy.setUserToken, SDK destroy clears it with "". The user id is the
 * one of the current sign-in (OnlineAuthManager.currentToken), empty when nobody is signed in.
 */
package app.rtm

import co.rendania.translation.auth.OnlineAuthManager

object ConfigProvider {
    @Volatile
    private var token: String = ""

    fun update(token: String) {
        this.token = token
    }

    fun getToken(): String = token

    fun userId(): String = OnlineAuthManager.currentToken?.userId.orEmpty()

    fun provide(): String = userId()
}
