/*
 * Outcome of an offline licence check: the offline engine's statuses, which AuthStatusMapper maps
 * one to one, plus REVOKED. The licence manager, OfflineCapability and OfflineAuthManager name
 * some of them otherwise (VALID, AUTHORIZED, EXPIRED, ...): those names are the same constants,
 * kept in the companion. code is the short form written to the logs and to
 * OfflineCapability.failureReason; description is the text reported to the app.
 */
package app.auth

enum class AuthResult(val code: String, val description: String) {
    SUCCESS("success", "license accepted"),
    EMPTY_CONTENT("empty_content", "license content is empty"),
    DECRYPT_OR_PARSE_FAILED("decrypt_or_parse_failed", "license could not be decrypted or parsed"),
    SIGNATURE_INVALID("signature_invalid", "license signature is invalid"),
    CLIENT_PACKAGE_OR_DEVICE_MISMATCH("client_package_or_device_mismatch", "license is bound to another app or device"),
    MODEL_KEY_EMPTY("model_key_empty", "license holds no model key"),
    EXPIRED_OR_NOT_YET_VALID("expired_or_not_yet_valid", "license is expired or not yet valid"),
    UNSUPPORTED("unsupported", "license is not supported"),
    UNAUTHORIZED_SCOPE_OR_MODEL("unauthorized_scope_or_model", "license does not cover this scope or model"),
    INTERNAL_ERROR("internal_error", "internal error while checking the license"),
    UNKNOWN("unknown", "unknown license status"),
    REVOKED("revoked", "license has been revoked");

    companion object {
        val VALID = SUCCESS
        val AUTHORIZED = SUCCESS
        val EXPIRED = EXPIRED_OR_NOT_YET_VALID
        val INVALID_SIGNATURE = SIGNATURE_INVALID
        val DEVICE_MISMATCH = CLIENT_PACKAGE_OR_DEVICE_MISMATCH
        val APP_MISMATCH = CLIENT_PACKAGE_OR_DEVICE_MISMATCH
        val MODEL_MISMATCH = UNAUTHORIZED_SCOPE_OR_MODEL
        val EMPTY_LICENSE = EMPTY_CONTENT
    }
}
