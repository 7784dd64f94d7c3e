/*
 * Sets up two ordinal-to-case tables, for Scenario and TransModeType, when the class first loads;
 * switches read the case number from the table instead of using the ordinal, so reordering either
 * enum does not change which case runs. Both tables use PRESENTATION 1, LISTEN 2, LISTEN_FAR 3,
 * ONE_TO_ONE 4.
 */
package app.translation.channel;

import co.rendania.translation.enums.Scenario;
import co.rendania.translation.lingcast.common.enums.TransModeType;

/**
 * Ordinal lookup tables for switches over Scenario and TransModeType.
 */
public abstract class ModeScenarioSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    public static final int[] $SwitchMap$co$rendania$translation$lingcast$common$enums$TransModeType;

    static {
        // Length comes from the current enum, and unlisted constants keep the default 0 so they
        // reach no case.
        int[] scenarioMap = new int[Scenario.values().length];
        // Each constant is set in its own try, so one missing field costs only its slot.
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
        // Filled independently of scenarioMap; a failure in one table does not skip the other.
        int[] transModeMap = new int[TransModeType.values().length];
        try {
            transModeMap[TransModeType.PRESENTATION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transModeMap[TransModeType.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transModeMap[TransModeType.LISTEN_FAR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transModeMap[TransModeType.ONE_TO_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$lingcast$common$enums$TransModeType = transModeMap;
    }
}
