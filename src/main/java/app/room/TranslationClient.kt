/*
 * Sends dialog translation requests through one shared ApiRepository and unwraps the BaseResponse,
 * returning its data when code is 0 and throwing otherwise. translate and streamTranslate run the
 * same steps and differ only in the request and lambda type passed to execute.
 */
package app.room

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import model.BaseResponse
import model.CreateDialogOneChannelReq
import model.DialogRequest

class TranslationClient {

    private val session = ApiRepository()

    suspend fun translate(request: DialogRequest): Any? {
        // The cast assumes execute yields a BaseResponse; any other result throws
        // ClassCastException before the code check.
        val response = session.execute(CreateDialogLambda(session, request, null)) as BaseResponse<*>
        if (response.code != 0) {
            // Fall back to a default message when the server sent none
            val message = response.message.ifBlank {
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-102, 17, -76, -9, 47, -30, 30, -121, -80, 2, -67, -7, 60, -89, 88, -126, -80, 15, -76, -14),
                    byteArrayOf(-39, 99, -47, -106, 91, -121, 62, -29)
                )
            }
            // Every nonzero code, negative included, becomes a TmkTranslationException carrying
            // the server code and the chosen message.
            throw TmkTranslationException.create(
                response.code,
                message,
                null
            )
        }
        // The payload comes back untyped and possibly null, so callers must cast it themselves.
        return response.data
    }

    suspend fun streamTranslate(request: CreateDialogOneChannelReq): Any? {
        val response = session.execute(CreateDialogOneChannelLambda(session, request, null)) as BaseResponse<*>
        if (response.code != 0) {
            // Fall back to a default message when the server sent none
            val message = response.message.ifBlank {
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-84, 36, 121, 57, 126, 97, 15, 54, -128, 56, 115, 120, 110, 109, 78, 55, -128, 49, 60, 62, 107, 109, 67, 62, -117),
                    byteArrayOf(-17, 86, 28, 88, 10, 4, 47, 91)
                )
            }
            throw TmkTranslationException.create(
                response.code,
                message,
                null
            )
        }
        return response.data
    }
}
