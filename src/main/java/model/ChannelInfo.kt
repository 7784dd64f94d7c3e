/*
 * A messaging channel as callback.RtcEventListener hands it over; the listener reads nothing from
 * it.
 */
package model

class ChannelInfo
