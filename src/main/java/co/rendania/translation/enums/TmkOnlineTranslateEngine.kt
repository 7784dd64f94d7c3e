/*
 * Online translation engine a room or channel asks the service for. value is the name sent to the
 * service.
 */
package co.rendania.translation.enums

enum class TmkOnlineTranslateEngine(val value: String) {
    /** The service picks the engine. */
    AUTOMATIC("automatic")
}
