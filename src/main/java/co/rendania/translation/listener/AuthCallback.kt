/*
 * Receives the outcome of an authentication request: onSuccess once the SDK is authorized, or
 * onError with the error code and the exception that ended the attempt.
 */
package co.rendania.translation.listener

interface AuthCallback {
    fun onSuccess()

    fun onError(code: Int, e: Exception)
}
