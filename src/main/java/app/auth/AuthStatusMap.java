/*
 * Builds, once at class initialization, a table that gives each offline SDK auth status a branch
 * number from 1 to 11, in the order SUCCESS through UNKNOWN below. The field is set only after all
 * entries are written.
 */
package app.auth;

import co.rendania.offline.TmkOfflineSdk;

// Ordinal-to-branch table for switches over the offline SDK auth status.
public abstract class AuthStatusMap {
    /**
     * Indexed by ordinal; a status not listed keeps 0, which a switch using the table treats as
     * its default branch.
     */
    public static final int[] $SwitchMap$co$rendania$offline$TmkOfflineSdk$AuthStatus;

    static {
        int[] map = new int[TmkOfflineSdk.AuthStatus.values().length];
        // Each entry has its own try so that a constant missing from the loaded enum throws
        // NoSuchFieldError, leaves only its slot at 0, and lets the rest still fill in.
        try {
            map[TmkOfflineSdk.AuthStatus.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.EMPTY_CONTENT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.DECRYPT_OR_PARSE_FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.SIGNATURE_INVALID.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.CLIENT_PACKAGE_OR_DEVICE_MISMATCH.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.MODEL_KEY_EMPTY.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.EXPIRED_OR_NOT_YET_VALID.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.UNSUPPORTED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.UNAUTHORIZED_SCOPE_OR_MODEL.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.INTERNAL_ERROR.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[TmkOfflineSdk.AuthStatus.UNKNOWN.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$offline$TmkOfflineSdk$AuthStatus = map;
    }
}
