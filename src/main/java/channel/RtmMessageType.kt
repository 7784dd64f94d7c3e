/*
 * Values of the discriminator field of the binary (MessagePack) messages that the translation
 * service publishes on a room's RTM channel, read by app.rtm.RtmEventHandler.
 */
package channel

enum class RtmMessageType(val value: String) {
    ROOM("room"),
    TRACE("trace"),
    INFO("info"),
    BUBBLE_END("bubble_end"),
    BUBBLE("bubble"),
    BUBBLE_PARTIAL("bubble_partial"),
    BUBBLE_FULL("bubble_full")
}
