/*
 * Captures a dialog request so its creation call runs only when the object is invoked.
 */
package app.room

import model.DialogRequest
import kotlin.coroutines.Continuation

/** Suspending call that creates a dialog through the repository's API service. */
class CreateDialogLambda(
    val repository: ApiRepository,
    val request: DialogRequest,
) : suspend () -> Any? {
    /** The form the callers build it in: the repository, the request and an unused continuation. */
    constructor(owner: ApiRepository, params: DialogRequest, continuation: Continuation<*>?) : this(owner, params)

    override suspend fun invoke(): Any? {
        return repository.apiService.createDialog(request)
    }
}
