/*
 * Retrofit interface of the room/dialog service, relative to UrlConfig.captainUrl. Every call
 * answers with the {code, message, data} envelope; code 0 means success.
 */
package co.rendania.translation.lingcast.net.api

import model.BaseResponse
import model.CreateDialogOneChannelReq
import model.CreateDialogRes
import model.DialogRequest
import model.RoomLocaleReq
import model.RoomScenarioReq
import model.RoomTtsPatchReq
import model.TranslateEngineReq
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ApiService {
    /** Creates a room for a dialog between the requested languages. */
    @POST("dialogs")
    suspend fun createDialog(@Body request: DialogRequest): BaseResponse<CreateDialogRes>

    /** Creates a room whose speech arrives on one channel. */
    @POST("dialogs/one-channel")
    suspend fun createDialogOneChannel(@Body request: CreateDialogOneChannelReq): BaseResponse<CreateDialogRes>

    @DELETE("rooms/{roomNo}")
    suspend fun closeRoom(@Path("roomNo") roomNo: String): BaseResponse<Any>

    @PUT("rooms/{roomNo}/locale")
    suspend fun updateRoomLocale(@Path("roomNo") roomNo: String, @Body request: RoomLocaleReq): BaseResponse<Boolean>

    @PATCH("rooms/{roomNo}/tts")
    suspend fun updateRoomTts(@Path("roomNo") roomNo: String, @Body request: RoomTtsPatchReq): BaseResponse<Boolean>

    @PUT("rooms/{roomNo}/engine")
    suspend fun updateRoomEngine(@Path("roomNo") roomNo: String, @Body request: TranslateEngineReq): BaseResponse<Boolean>

    @PUT("rooms/{roomNo}/scenario")
    suspend fun updateRoomScenario(@Path("roomNo") roomNo: String, @Body request: RoomScenarioReq): BaseResponse<Boolean>
}
