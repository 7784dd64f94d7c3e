/*
 * Packet-loss figures of the RTC channel, taken from the engine's RtcStats and handed to the
 * EngineEventListener.
 */
package app.diagnosis

data class ChannelState(
    val txPacketLossRate: Int,
    val rxPacketLossRate: Int
)
