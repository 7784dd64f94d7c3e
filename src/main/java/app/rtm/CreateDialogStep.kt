/*
 * Sends a DialogRequest to create a dialog through the owner's ApiRepository.
 */
package app.rtm

import app.room.ApiRepository
import app.room.CreateDialogLambda
import app.room.execute
import model.DialogRequest

internal class CreateDialogStep(
    private val owner: TranslationChannel,
    private val action: DialogRequest
) {
    /**
     * Throws ClassCastException unless dispatcherLazy holds an ApiRepository; the result is
     * whatever execute returns.
     */
    suspend operator fun invoke() = (owner.dispatcherLazy.value as ApiRepository).execute(
        lambda = CreateDialogLambda(
            owner = owner.dispatcherLazy.value as ApiRepository,
            params = action,
            continuation = null
        )
    )
}
