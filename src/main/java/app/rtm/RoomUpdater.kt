/*
 * Pushes room configuration (locales, TTS speakers, translate engine and scenario) to the server
 * through one shared ApiRepository, always returning a SpeechResponse instead of throwing. Each
 * update method follows the same path: reject a blank roomId, build a request model, log it, call
 * the repository under a 60-second timeout, then map the ApiResult into a SpeechResponse. A server
 * code of 0 maps to success with an empty message and code 0. A non-zero server code keeps its
 * message and code, while timeouts and other exceptions map to fixed local codes; a cancelled
 * caller's cancellation is passed on. The methods share only the repository and need no
 * particular call order.
 */
package app.rtm

import app.room.ApiRepository
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import model.ApiResult
import co.rendania.translation.model.TmkSpeaker
import model.RoomLocaleReq
import model.RoomScenarioReq
import model.RoomTtsPatchReq
import model.SpeechResponse
import model.TranslateEngineReq

/**
 * Singleton whose only state is the lazily built repository, so every caller shares one client.
 */
object RoomUpdater {

    /**
     * Built on the first call to any update method, and Kotlin's default synchronized lazy ensures
     * only one instance even with concurrent first calls.
     */
    internal val repository: ApiRepository by lazy {
        createClient()
    }

    /**
     * Create the API repository client
     */
    private fun createClient(): ApiRepository {
        return ApiRepository()
    }

    /**
     * Update room locale configuration and return structured response
     */
    suspend fun updateRoomLocale(roomId: String, sourceLocales: List<String>, targetLocales: List<String>): SpeechResponse {
        // The early returns inside the try keep the validation and success paths under the same
        // catch blocks as the network call.
        return try {
            if (roomId.isBlank()) {
                // A blank roomId, including an empty or whitespace-only one, returns code 2003002
                // before any request is built or sent; all four methods use this same code.
                return SpeechResponse(message = StringFogHelper.fogImpl.decrypt(byteArrayOf(10, 55, -102, 106, -8, -84, -115, -86, 11, 120, -112, 106, -58, -73, -44), byteArrayOf(120, 88, -11, 7, -74, -61, -83, -61)), isSuccess = false, code = ErrorCodes.INVALID_STATE)
            }
            
            // Construct request parameters using RoomLocaleReq model
            val request = RoomLocaleReq.create(sourceLocales, targetLocales)
            
            SdkDiagnosisManager.d("i", "updateRoomLocale req: $request")
            
            // withTimeout cancels the call after 60000 ms and throws TimeoutCancellationException,
            // which the first catch handles before the generic Exception branch.
            val apiResult: ApiResult<Boolean> = withTimeout(60000L) { repository.updateRoomLocale(roomId, request) }
            
            // Only the code decides the outcome; the Boolean payload of the ApiResult is never
            // read.
            if (apiResult.code == 0) {
                SdkDiagnosisManager.d("i", "updateRoomLocale success: ${sourceLocales} -> ${targetLocales}")
                return SpeechResponse(message = "", isSuccess = true, code = 0)
            } else {
                SdkDiagnosisManager.e("i", "updateRoomLocale failed: ${apiResult.message}")
                // The server's message and code pass through unchanged, so callers see server
                // codes and local codes such as 2001107 in the same field.
                return SpeechResponse(message = apiResult.message, isSuccess = false, code = apiResult.code)
            }
            
        } catch (te: TimeoutCancellationException) {
            val errorMsg = StringFogHelper.fogImpl.decrypt(byteArrayOf(91, -50, 72, -93, -127, -103, -121, 71, 65, -45, 96, -83, -106, -99, -71, 77, 14, -54, 69, -81, -112, -109, -96, 92, 14, -33, 74, -74, -112, -114, -11, 30, 30, -114, 28, -14, -104, -113), byteArrayOf(46, -66, 44, -62, -11, -4, -43, 40))
            SdkDiagnosisManager.e("i", errorMsg)
            // Timeouts always report code 2001107, and the message is decrypted by StringFogHelper
            // and also sent to the diagnosis log.
            return SpeechResponse(message = errorMsg, isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SdkDiagnosisManager.e("i", "updateRoomLocale error: $e")
            // When the exception has no message, its toString (the class name) is returned
            // instead, so the message is never null.
            return SpeechResponse(message = e.message ?: e.toString(), isSuccess = false, code = ErrorCodes.UNKNOWN_ERROR)
        }
    }

    /**
     * Update room TTS (Text-to-Speech) configuration and return structured response
     */
    suspend fun updateRoomTts(roomId: String, speakers: List<*>): SpeechResponse {
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(message = StringFogHelper.fogImpl.decrypt(byteArrayOf(59, 98, -70, 97, -15, -53, 113, -65, 58, 45, -80, 97, -49, -48, 40), byteArrayOf(73, 13, -43, 12, -65, -92, 81, -42)), isSuccess = false, code = ErrorCodes.INVALID_STATE)
            }
            
            // Construct request parameters using RoomTtsPatchReq model
            val request = RoomTtsPatchReq.fromSpeakers(speakers.map { it as TmkSpeaker })
            
            SdkDiagnosisManager.d("i", "updateRoomTts req: $request")
            
            // Shares the same 60-second limit and the same code-0 success rule as the locale
            // update.
            val apiResult: ApiResult<Boolean> = withTimeout(60000L) { repository.updateRoomTts(roomId, request) }
            
            if (apiResult.code == 0) {
                SdkDiagnosisManager.d("i", "updateRoomTts success: $speakers")
                return SpeechResponse(message = "", isSuccess = true, code = 0)
            } else {
                SdkDiagnosisManager.e("i", "updateRoomTts failed: ${apiResult.message}")
                return SpeechResponse(message = apiResult.message, isSuccess = false, code = apiResult.code)
            }
            
        } catch (te: TimeoutCancellationException) {
            val errorMsg = StringFogHelper.fogImpl.decrypt(byteArrayOf(65, -38, 107, -74, -3, -57, 18, 5, 91, -57, 91, -93, -6, -126, 52, 3, 89, -49, 96, -94, -3, -126, 33, 12, 64, -49, 125, -9, -65, -110, 112, 90, 4, -57, 124), byteArrayOf(52, -86, 15, -41, -119, -94, 64, 106))
            SdkDiagnosisManager.e("i", errorMsg)
            // Timeout code 2001107 matches the other update methods, so callers can handle
            // timeouts uniformly.
            return SpeechResponse(message = errorMsg, isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SdkDiagnosisManager.e("i", "updateRoomTts error: $e")
            return SpeechResponse(message = e.message ?: e.toString(), isSuccess = false, code = ErrorCodes.UNKNOWN_ERROR)
        }
    }
    
    /**
     * Update translate engine configuration and return structured response
     */
    suspend fun updateTranslateEngine(roomId: String, translateEngine: String): SpeechResponse {
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(message = StringFogHelper.fogImpl.decrypt(byteArrayOf(14, 115, -19, -29, 28, 48, -115, -85, 15, 60, -25, -29, 34, 43, -44), byteArrayOf(124, 28, -126, -114, 82, 95, -83, -62)), isSuccess = false, code = ErrorCodes.INVALID_STATE)
            }
            
            // Construct request parameters using TranslateEngineReq model
            val request = TranslateEngineReq(translateEngine)
            
            SdkDiagnosisManager.d("i", "updateTranslateEngine req: $request")
            
            // A timeout here is also reported with code 2001107, using its own decrypted message.
            val apiResult: ApiResult<Boolean> = withTimeout(60000L) { repository.updateTranslateEngine(roomId, request) }
            
            if (apiResult.code == 0) {
                SdkDiagnosisManager.d("i", "updateTranslateEngine success: $translateEngine")
                return SpeechResponse(message = "", isSuccess = true, code = 0)
            } else {
                SdkDiagnosisManager.e("i", "updateTranslateEngine failed: ${apiResult.message}")
                return SpeechResponse(message = apiResult.message, isSuccess = false, code = apiResult.code)
            }
            
        } catch (te: TimeoutCancellationException) {
            val errorMsg = StringFogHelper.fogImpl.decrypt(byteArrayOf(69, 42, -127, 84, -18, 112, 69, 12, 81, 52, -106, 89, -5, 97, 116, 59, 94, 61, -116, 91, -1, 53, 101, 23, 93, 63, -118, 64, -18, 53, 112, 24, 68, 63, -105, 21, -84, 37, 33, 78, 0, 55, -106), byteArrayOf(48, 90, -27, 53, -102, 21, 17, 126))
            SdkDiagnosisManager.e("i", errorMsg)
            return SpeechResponse(message = errorMsg, isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SdkDiagnosisManager.e("i", "updateTranslateEngine error: $e")
            // The fallback to toString and code 2001999 match the other methods.
            return SpeechResponse(message = e.message ?: e.toString(), isSuccess = false, code = ErrorCodes.UNKNOWN_ERROR)
        }
    }
    
    /**
     * Update room scenario and return structured response
     */
    suspend fun updateRoomScenario(roomId: String, scenario: String): SpeechResponse {
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(message = StringFogHelper.fogImpl.decrypt(byteArrayOf(115, -51, 67, 52, 119, -89, -82, 27, 114, -126, 73, 52, 73, -68, -9), byteArrayOf(1, -94, 44, 89, 57, -56, -114, 114)), isSuccess = false, code = ErrorCodes.INVALID_STATE)
            }
            
            // Construct request parameters using RoomScenarioReq model
            val request = RoomScenarioReq(scenario)
            
            SdkDiagnosisManager.d("i", "updateRoomScenario req: $request")
            
            // Same timeout and result mapping as the other three updates.
            val apiResult: ApiResult<Boolean> = withTimeout(60000L) { repository.updateRoomScenario(roomId, request) }
            
            if (apiResult.code == 0) {
                SdkDiagnosisManager.d("i", "updateRoomScenario success: $scenario")
                return SpeechResponse(message = "", isSuccess = true, code = 0)
            } else {
                SdkDiagnosisManager.e("i", "updateRoomScenario failed: ${apiResult.message}")
                return SpeechResponse(message = apiResult.message, isSuccess = false, code = apiResult.code)
            }
            
        } catch (te: TimeoutCancellationException) {
            // The decrypted timeout message is both logged and returned, so the caller and the
            // diagnosis log see the same text.
            val errorMsg = StringFogHelper.fogImpl.decrypt(byteArrayOf(-76, -128, -33, -46, 127, 3, 96, -87, -82, -99, -24, -48, 110, 8, 83, -76, -88, -97, -101, -57, 98, 11, 87, -87, -76, -124, -101, -46, 109, 18, 87, -76, -31, -58, -117, -125, 59, 86, 95, -75), byteArrayOf(-63, -16, -69, -77, 11, 102, 50, -58))
            SdkDiagnosisManager.e("i", errorMsg)
            return SpeechResponse(message = errorMsg, isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            SdkDiagnosisManager.e("i", "updateRoomScenario error: $e")
            // A failure in building the request or calling the repository ends here as an
            // unsuccessful response rather than a thrown exception.
            return SpeechResponse(message = e.message ?: e.toString(), isSuccess = false, code = ErrorCodes.UNKNOWN_ERROR)
        }
    }
}
