/*
 * Builds, at class load, a table from TmkTranslationChannelState ordinal to case number for
 * switches over channel state: IDLE 1, STOPPED 2, FAILED 3, STARTING 4, RUNNING 5, RECONNECTING 6,
 * DEGRADED 7. Case numbers follow the order listed here, not the enum's own ordinals.
 */
package app.translation.channel;

import co.rendania.translation.model.TmkTranslationChannelState;

/**
 * Ordinal lookup table for switches over TmkTranslationChannelState.
 */
public abstract class ChannelStateSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$model$TmkTranslationChannelState;

    static {
        // One slot per state; a state added later and not listed below reads 0, which no case
        // matches.
        int[] stateMap = new int[TmkTranslationChannelState.values().length];
        // Each state sits in its own try so a state absent at run time leaves its slot at 0 and
        // the remaining states still get numbers.
        try {
            stateMap[TmkTranslationChannelState.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkTranslationChannelState.STOPPED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkTranslationChannelState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkTranslationChannelState.STARTING.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkTranslationChannelState.RUNNING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkTranslationChannelState.RECONNECTING.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkTranslationChannelState.DEGRADED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$model$TmkTranslationChannelState = stateMap;
    }
}
