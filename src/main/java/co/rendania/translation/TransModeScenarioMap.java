/*
 * Holds two ordinal-to-branch tables filled once at class initialization. TransModeType
 * PRESENTATION, LISTEN, LISTEN_FAR, ONE_TO_ONE and NONE map to 1 to 5, and Scenario PRESENTATION,
 * LISTEN, LISTEN_FAR and ONE_TO_ONE map to 1 to 4. Like-named constants share a number, so the
 * same branch number means the matching mode in either table.
 */
package co.rendania.translation;

import co.rendania.translation.enums.Scenario;
import co.rendania.translation.lingcast.common.enums.TransModeType;

// Ordinal-to-branch tables for switches over trans mode type and scenario.
public abstract class TransModeScenarioMap {
    public static final int[] $SwitchMap$co$rendania$translation$lingcast$common$enums$TransModeType;
    /**
     * Distinct from the Scenario table in ModeScenarioMap. Here ONE_TO_ONE gives 4, while there it
     * gives 1, so branch numbers cannot be swapped between the two.
     */
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;

    static {
        int[] modeMap = new int[TransModeType.values().length];
        try {
            modeMap[TransModeType.PRESENTATION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[TransModeType.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[TransModeType.LISTEN_FAR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[TransModeType.ONE_TO_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[TransModeType.NONE.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$lingcast$common$enums$TransModeType = modeMap;
        int[] scenarioMap = new int[Scenario.values().length];
        try {
            scenarioMap[Scenario.PRESENTATION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            scenarioMap[Scenario.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            scenarioMap[Scenario.LISTEN_FAR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            scenarioMap[Scenario.ONE_TO_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$enums$Scenario = scenarioMap;
    }
}
