/*
 * Holds two tables, filled once at class load, that turn a Scenario or a TransModeType ordinal
 * into a case number for switches over those enums. Both number PRESENTATION 1, LISTEN 2,
 * LISTEN_FAR 3 and ONE_TO_ONE 4, so like-named constants of the two enums reach the same case.
 */
package app.translation.channel;

import co.rendania.translation.enums.Scenario;
import co.rendania.translation.lingcast.common.enums.TransModeType;

/**
 * Ordinal lookup tables for switches over Scenario and TransModeType.
 */
public abstract class ScenarioModeSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    public static final int[] $SwitchMap$co$rendania$translation$lingcast$common$enums$TransModeType;

    static {
        // Sized by values().length so every ordinal is a valid index; any constant not listed
        // keeps 0, which matches no case.
        int[] scenarioMap = new int[Scenario.values().length];
        // Each store has its own catch, so a constant missing from the enum at run time only
        // leaves its slot at 0 while the others still fill in.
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
        // Built after the Scenario table in the same way; the two arrays share nothing but the
        // numbering.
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
