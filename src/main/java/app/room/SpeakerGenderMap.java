/*
 * Maps each SpeakerGender ordinal to a branch number: FEMALE to 1 and MALE to 2. Any other
 * constant stays 0.
 */
package app.room;

import co.rendania.translation.model.SpeakerGender;

// Ordinal-to-branch table for switches over the speaker gender.
public abstract class SpeakerGenderMap {
    public static final int[] $SwitchMap$co$rendania$translation$model$SpeakerGender;

    static {
        int[] map = new int[SpeakerGender.values().length];
        // The try lets a constant missing from the loaded enum leave its slot at 0 instead of
        // failing class initialization.
        try {
            map[SpeakerGender.FEMALE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SpeakerGender.MALE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$model$SpeakerGender = map;
    }
}
