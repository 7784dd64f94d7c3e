/*
 * The continuation of ApiRepository.execute's state machine. flags holds the step to resume at
 * (with the top bit set while a resumption is under way), result the value the last suspension
 * resumed with, and savedFirst and savedSecond what execute keeps across a suspension. Each
 * resumption re-enters execute with this continuation.
 */
package app.room;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class RoomApiContinuation extends ContinuationImpl {
    int flags;
    Object result;
    Object savedFirst;
    Object savedSecond;
    private final ApiRepository repository;

    @SuppressWarnings("unchecked")
    RoomApiContinuation(ApiRepository repository, Continuation continuation) {
        super((Continuation<Object>) continuation);
        this.repository = repository;
    }

    @Override
    protected Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return repository.execute(null, this);
    }
}
