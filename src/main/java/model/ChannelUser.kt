/*
 * A channel member as callback.RtcEventListener hands it over; the listener reads nothing from it.
 */
package model

class ChannelUser
