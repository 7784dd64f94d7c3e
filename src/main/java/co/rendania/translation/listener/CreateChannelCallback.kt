/*
 * Receives the outcome of creating a translation channel: the started channel, or the error code
 * with the exception that stopped it.
 */
package co.rendania.translation.listener

import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationException

interface CreateChannelCallback {
    fun onSuccess(channel: TmkTranslationChannel)

    fun onError(code: Int, e: TmkTranslationException)
}
