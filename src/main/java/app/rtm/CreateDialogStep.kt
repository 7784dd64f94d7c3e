/*
 * Sends a DialogRequest to create a dialog through the owner's ApiRepository.
 */
package app.rtm

import app.room.CreateDialogLambda
import app.room.execute
import model.DialogRequest

internal class CreateDialogStep(
    private val owner: TranslationChannel,
    private val action: DialogRequest
) {
    /** The result is whatever execute returns. */
    suspend operator fun invoke() = owner.dispatcherLazy.value.execute(
        lambda = CreateDialogLambda(
            owner = owner.dispatcherLazy.value,
            params = action,
            continuation = null
        )
    )
}
