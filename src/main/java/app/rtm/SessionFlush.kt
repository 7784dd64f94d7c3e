/*
 * Passes the call to the channel's flush from a suspending extension function.
 */
package app.rtm

internal suspend fun TranslationChannel.flushSession() {
    flush()
}
