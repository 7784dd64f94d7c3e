/*
 * Creates a one-channel dialog from a CreateDialogOneChannelReq through the owner's ApiRepository,
 * in the same way as CreateDialogStep.
 */
package app.rtm

import app.room.CreateDialogOneChannelLambda
import app.room.execute
import model.CreateDialogOneChannelReq

internal class CreateDialogOneChannelStep(
    private val owner: TranslationChannel,
    private val action: CreateDialogOneChannelReq
) {
    /**
     * Both read the same lazy value, so the repository passed into the lambda is the one
     * that executes it.
     */
    suspend operator fun invoke() = owner.dispatcherLazy.value.execute(
        lambda = CreateDialogOneChannelLambda(
            owner = owner.dispatcherLazy.value,
            params = action,
            continuation = null
        )
    )
}
