/*
 * The diagnosis files a room writes, each with the path it currently goes to. A path stays empty
 * until room logging sets it, and writes to an empty path are skipped.
 */
package app.log

enum class AnalyticsEvent {
    INPUT_AUDIO,
    OUTPUT_TTS_AUDIO,
    CURRENT_ROOM,
    ROOM_LOG,
    BUBBLE,
    RTM_MESSAGE;

    @Volatile
    var path: String = ""
        private set

    fun updatePath(path: String) {
        this.path = path
    }
}
