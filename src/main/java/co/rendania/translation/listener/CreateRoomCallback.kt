/*
 * Receives the outcome of creating a translation room: the new room, or the error code with the
 * exception that stopped the creation.
 */
package co.rendania.translation.listener

import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.TmkTranslationRoom

interface CreateRoomCallback {
    fun onSuccess(room: TmkTranslationRoom)

    fun onError(code: Int, e: TmkTranslationException)
}
