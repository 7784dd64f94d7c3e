/*
 * Bundles a one-channel dialog request with the repository and defers the call until invoke.
 */
package app.room

import model.CreateDialogOneChannelReq
import kotlin.coroutines.Continuation

/** Suspending call that creates a one-channel dialog through the repository's API service. */
class CreateDialogOneChannelLambda(
    val repository: ApiRepository,
    val request: CreateDialogOneChannelReq,
) : suspend () -> Any? {
    /** The form the callers build it in: the repository, the request and an unused continuation. */
    constructor(owner: ApiRepository, params: CreateDialogOneChannelReq, continuation: Continuation<*>?) : this(owner, params)

    override suspend fun invoke(): Any? {
        // The service result is handed back untyped as Any?.
        return repository.apiService.createDialogOneChannel(request)
    }
}
