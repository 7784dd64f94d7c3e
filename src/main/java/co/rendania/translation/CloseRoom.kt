/*
 * Asks the backend to close a room and logs the start, the result or the failure to SDK
 * diagnostics, without ever throwing to the caller.
 */
package co.rendania.translation

import app.room.ApiRepository

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

suspend fun closeRoom(roomNo: String) {
    // runCatching also catches CancellationException, so a cancellation during the close is logged
    // as a failure and is not rethrown.
    runCatching {
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-10, -32, 54, -73),
                byteArrayOf(-92, -81, 121, -6, -43, -53, -8, 31)
            ),
            "ROOM_CLOSE_START roomNo=$roomNo"
        )
        val repository = ApiRepository()
        repository.closeRoom(roomNo)
    }.onSuccess { response ->
        val level = if (response.code == 0) 'I' else 'W'
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-17, 87, 105, -65),
                byteArrayOf(-67, 24, 38, -14, -72, -67, -112, -11)
            ),
            "ROOM_CLOSE_RESULT roomNo=$roomNo code=${response.code} message=${response.message}",
            level
        )
    }.onFailure { throwable ->
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-54, -87, -117, 56),
                byteArrayOf(-104, -26, -60, 117, 94, 42, 22, 105)
            ),
            "ROOM_CLOSE_FAIL roomNo=$roomNo message=${throwable.message}",
            'W'
        )
    }
}
