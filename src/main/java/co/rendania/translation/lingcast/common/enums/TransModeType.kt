/*
 * The translation mode type of a channel. The constant order is the one the ordinal-based
 * branches in the engines and the switch-map tables rely on: PRESENTATION, LISTEN, LISTEN_FAR,
 * ONE_TO_ONE, then NONE.
 */
package co.rendania.translation.lingcast.common.enums

enum class TransModeType {
    PRESENTATION,
    LISTEN,
    LISTEN_FAR,
    ONE_TO_ONE,
    NONE;

    /**
     * Other names under which parts of the code refer to the same four modes. The switch-map
     * tables compiled from those branches (TransModeSwitchMap, ChannelModeSwitchMap,
     * ModeScenarioSwitchMap) show which constant each name stands for, and each group lists them
     * in the order PRESENTATION, LISTEN, LISTEN_FAR, ONE_TO_ONE.
     */
    companion object {
        @JvmField val AUTO = PRESENTATION
        @JvmField val PRESSED = LISTEN
        @JvmField val FULL_DUPLEX = LISTEN_FAR
        @JvmField val FACE_TO_FACE = ONE_TO_ONE

        @JvmField val MEETING = PRESENTATION
        @JvmField val LISTENING = LISTEN
        @JvmField val SIMULTANEOUS = LISTEN_FAR
        @JvmField val DIALOGUE = ONE_TO_ONE

        @JvmField val TRANSLATE = PRESENTATION
        @JvmField val RTT = LISTEN
        @JvmField val CONVERSATION = LISTEN_FAR
    }
}
