/*
 * Adds a TranslationChannel extension that releases the given RTM client through
 * TranslationChannel.releaseClient.
 */
package app.rtm

import io.agora.rtm.RtmClient

internal fun TranslationChannel.closeRtmClient(rtmClient: RtmClient) = TranslationChannel.releaseClient(this, rtmClient)
