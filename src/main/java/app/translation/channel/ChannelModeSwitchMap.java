/*
 * Holds three tables, filled once at class load, that map enum ordinals to case numbers for
 * switches: SpeakerChannel gives LEFT 1 and RIGHT 2, while Scenario and TransModeType both give
 * PRESENTATION 1, LISTEN 2, LISTEN_FAR 3 and ONE_TO_ONE 4. A constant left out of a table reads 0
 * and falls to a switch's default.
 */
package app.translation.channel;

import co.rendania.translation.enums.Scenario;
import co.rendania.translation.lingcast.common.enums.TransModeType;
import co.rendania.translation.model.SpeakerChannel;

/**
 * Ordinal lookup tables for switches over SpeakerChannel, Scenario and TransModeType.
 */
public abstract class ChannelModeSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$model$SpeakerChannel;
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    public static final int[] $SwitchMap$co$rendania$translation$lingcast$common$enums$TransModeType;

    static {
        // For example, if RIGHT has ordinal 1, speakerChannelMap[1] becomes 2; any SpeakerChannel
        // other than LEFT or RIGHT stays 0.
        int[] speakerChannelMap = new int[SpeakerChannel.values().length];
        // A NoSuchFieldError here leaves only this slot at 0; the next try still runs, so the
        // table never fails to load over one constant.
        try {
            speakerChannelMap[SpeakerChannel.LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            speakerChannelMap[SpeakerChannel.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$model$SpeakerChannel = speakerChannelMap;
        // Sized from values() at load time, so a constant added to Scenario later still has a slot
        // and reads 0 instead of indexing out of bounds.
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
        // Uses the same numbers as the Scenario table so code can handle either enum with matching
        // case labels.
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
