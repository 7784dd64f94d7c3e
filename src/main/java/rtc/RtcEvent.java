/*
 * A generic RTC event as passed to callback.RtcEventListener.onRtcEvent; the interface only names
 * the type.
 */
package rtc;

public final class RtcEvent {
}
