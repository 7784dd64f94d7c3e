/*
 * Fills, once at class load, one table for Scenario and one for TransModeType that map each
 * ordinal to a case number: PRESENTATION 1, LISTEN 2, LISTEN_FAR 3, ONE_TO_ONE 4, anything else 0.
 * The tables are public final arrays, so any holder of them can still write to their entries.
 */
package app.translation.channel;

import co.rendania.translation.enums.Scenario;
import co.rendania.translation.lingcast.common.enums.TransModeType;

/**
 * Ordinal lookup tables for switches over Scenario and TransModeType.
 */
public abstract class TransModeSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    public static final int[] $SwitchMap$co$rendania$translation$lingcast$common$enums$TransModeType;

    static {
        // Index is the ordinal, value is the case; for example if LISTEN has ordinal 0,
        // scenarioMap[0] becomes 2.
        int[] scenarioMap = new int[Scenario.values().length];
        // Catching NoSuchFieldError per constant lets the class load even when the enum lacks that
        // constant at run time.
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
        // Same layout and numbering as the Scenario table, built only after that one has been
        // assigned.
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
