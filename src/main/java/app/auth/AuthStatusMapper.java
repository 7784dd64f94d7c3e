/*
 * Translates an offline SDK auth status into the AuthResult constant of the same name, and treats
 * null as UNKNOWN.
 */
package app.auth;

import co.rendania.offline.TmkOfflineSdk;

import kotlin.NoWhenBranchMatchedException;

public final class AuthStatusMapper {

    /**
     * Example: SIGNATURE_INVALID returns AuthResult.SIGNATURE_INVALID; every named case returns
     * the AuthResult that shares its name.
     */
    public static AuthResult fromStatus(TmkOfflineSdk.AuthStatus status) {
        // Checked first because switching on a null enum throws NullPointerException; null maps to
        // the UNKNOWN result instead.
        if (status == null) {
            return AuthResult.UNKNOWN;
        }
        switch (status) {
            case SUCCESS:
                return AuthResult.SUCCESS;
            case EMPTY_CONTENT:
                return AuthResult.EMPTY_CONTENT;
            case DECRYPT_OR_PARSE_FAILED:
                return AuthResult.DECRYPT_OR_PARSE_FAILED;
            case SIGNATURE_INVALID:
                return AuthResult.SIGNATURE_INVALID;
            case CLIENT_PACKAGE_OR_DEVICE_MISMATCH:
                return AuthResult.CLIENT_PACKAGE_OR_DEVICE_MISMATCH;
            case MODEL_KEY_EMPTY:
                return AuthResult.MODEL_KEY_EMPTY;
            case EXPIRED_OR_NOT_YET_VALID:
                return AuthResult.EXPIRED_OR_NOT_YET_VALID;
            case UNSUPPORTED:
                return AuthResult.UNSUPPORTED;
            case UNAUTHORIZED_SCOPE_OR_MODEL:
                return AuthResult.UNAUTHORIZED_SCOPE_OR_MODEL;
            case INTERNAL_ERROR:
                return AuthResult.INTERNAL_ERROR;
            case UNKNOWN:
                return AuthResult.UNKNOWN;
            // Reached only by a status constant that none of the cases name; it throws rather than
            // picking a result.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
