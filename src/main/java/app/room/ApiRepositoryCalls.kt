/*
 * The suspending form of ApiRepository.execute for the call objects of this package: it runs
 * one through the repository's re-login state machine and returns its response, or the response
 * of its one retry.
 */
package app.room

@Suppress("UNCHECKED_CAST")
suspend fun <T> ApiRepository.execute(lambda: suspend () -> T): T =
    execute((lambda as Any) as Function1<Any?, Any?>) as T
