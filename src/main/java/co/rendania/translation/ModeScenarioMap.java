/*
 * Fills ordinal-to-branch tables once, at class initialization. Translation modes MIX, OFFLINE,
 * ONLINE and AUTO become 1 to 4, and scenarios ONE_TO_ONE and LISTEN become 1 and 2. A constant
 * not listed keeps 0, which a switch using the table sends to its default branch.
 */
package co.rendania.translation;

import app.engine.EngineState;
import co.rendania.translation.enums.Scenario;
import co.rendania.translation.enums.TranslationMode;

// Ordinal-to-branch tables for switches over translation mode, scenario and engine state.
public abstract class ModeScenarioMap {
    public static final int[] $SwitchMap$co$rendania$translation$enums$TranslationMode;
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;

    static {
        int[] modeMap = new int[TranslationMode.values().length];
        // Every lookup has its own try: a constant absent from the loaded enum throws
        // NoSuchFieldError, its slot stays 0, and the rest of the initializer still runs.
        try {
            modeMap[TranslationMode.MIX.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[TranslationMode.OFFLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[TranslationMode.ONLINE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeMap[TranslationMode.AUTO.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$enums$TranslationMode = modeMap;
        // Scenario gets its own array because its ordinals are unrelated to those of
        // TranslationMode; only two scenarios receive numbers here.
        int[] scenarioMap = new int[Scenario.values().length];
        try {
            scenarioMap[Scenario.ONE_TO_ONE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            scenarioMap[Scenario.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$enums$Scenario = scenarioMap;
        int[] engineStateMap = new int[EngineState.values().length];
        try {
            engineStateMap[EngineState.STARTING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            engineStateMap[EngineState.RUNNING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            engineStateMap[EngineState.STOPPING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            engineStateMap[EngineState.IDLE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
