/*
 * Forwards a room dialog response to the engine's RTC engine so it can join the room.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

/**
 * 将房间对话响应交给引擎处理
 */
internal class RoomResponseCheck(
    private val engine: OnlineOneToOneEngine,
    private val response: TmkTranslationRoomDialogResponse
) {
    /**
     * 处理房间响应
     *
     * @return 引擎处理成功返回true；失败或引擎不存在返回false
     */
    suspend fun run(): Boolean {
        // A missing RTC engine yields false without any join attempt.
        val rtc = engine.rtcEngine ?: return false
        return rtc.joinRoom(response)
    }
}
