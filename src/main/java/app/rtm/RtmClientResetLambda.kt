/*
 * Callable wrapper that asks the owner to release its client, passing null.
 */
package app.rtm

internal class RtmClientResetLambda(
    private val owner: TranslationChannel
) {
    operator fun invoke() = owner.releaseClient(null)
}
