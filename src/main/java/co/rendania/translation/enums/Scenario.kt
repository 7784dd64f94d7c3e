/*
 * The usage scenario of a translation channel or room. The constant order is the one the
 * ordinal-based branches in the engines and the switch-map tables rely on: PRESENTATION, LISTEN,
 * LISTEN_FAR, ONE_TO_ONE.
 */
package co.rendania.translation.enums

enum class Scenario {
    PRESENTATION,
    LISTEN,
    LISTEN_FAR,
    ONE_TO_ONE;

    /**
     * Other names under which parts of the code refer to the same four scenarios. The switch-map
     * tables compiled from those branches (ScenarioSwitchMap, OneToOneScenarioMap,
     * TransModeSwitchMap, ScenarioModeSwitchMap) show which constant each name stands for, and
     * each group lists them in the order PRESENTATION, LISTEN, LISTEN_FAR, ONE_TO_ONE.
     */
    companion object {
        @JvmField val DIALOG = ONE_TO_ONE
        @JvmField val Dialogue = ONE_TO_ONE

        @JvmField val AUTO = PRESENTATION
        @JvmField val PRESSED = LISTEN
        @JvmField val FULL_DUPLEX = LISTEN_FAR
        @JvmField val FACE_TO_FACE = ONE_TO_ONE

        @JvmField val CHAT = PRESENTATION
        @JvmField val MEETING = LISTEN
        @JvmField val LECTURE = LISTEN_FAR
        @JvmField val LISTENING = ONE_TO_ONE

        @JvmField val BEDROOM = PRESENTATION
        @JvmField val TOURIST = LISTEN
        @JvmField val MEDICAL = LISTEN_FAR
    }
}
