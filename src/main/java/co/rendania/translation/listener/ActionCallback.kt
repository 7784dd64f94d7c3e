/*
 * Receives the outcome of one room or channel action (locale, speaker, engine or scenario
 * change): a last Result on success, or the error code with the exception.
 */
package co.rendania.translation.listener

import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.Result

interface ActionCallback {
    fun onSuccess(result: Result<*>)

    fun onError(code: Int, e: TmkTranslationException)
}
