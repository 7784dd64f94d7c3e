/*
 * Captures a dialog request so its creation call runs only when the object is invoked.
 */
package app.room2

import model.DialogRequest

/** Suspending call that creates a dialog through the repository's API service. */
class CreateDialogLambda(
    val repository: ApiRepository,
    val request: DialogRequest,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return repository.apiService.createDialog(request)
    }
}
