/*
 * One speaker's uid and volume from an RTC volume indication.
 */
package app.diagnosis

data class SpeakerVolume(
    val uid: Int,
    val volume: Int
)
