/*
 * Maps each room join state ordinal to a branch number: CREATED to 1 and JOIN_FAILED to 2. Every
 * other state stays 0 and goes to a switch's default path.
 */
package app.room;

import co.rendania.translation.model.TmkTranslationRoomJoinState;

// Ordinal-to-branch table for switches over the room join state.
public abstract class RoomJoinStateMap {
    public static final int[] $SwitchMap$co$rendania$translation$model$TmkTranslationRoomJoinState;

    static {
        // Sized from values(), so every ordinal of the loaded enum is in range.
        int[] map = new int[TmkTranslationRoomJoinState.values().length];
        try {
            map[TmkTranslationRoomJoinState.CREATED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkTranslationRoomJoinState.JOIN_FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$model$TmkTranslationRoomJoinState = map;
    }
}
