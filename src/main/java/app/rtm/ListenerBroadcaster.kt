/*
 * Fans RTM messages, events and notifications out to every listener registered on a
 * TranslationChannel. When SDK diagnosis is enabled, message and event bytes are first written to
 * the diagnosis log.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import app.log.AnalyticsEvent
import app.log.DiagnosisLogger

class ListenerBroadcaster(private val session: TranslationChannel) {
    /** 诊断开启时记录消息字节，再转发给会话中的全部监听器。 */
    fun dispatchMessage(bytes: ByteArray) {
        // The diagnosis check runs on every call, so switching diagnosis on or off affects the
        // next message without rebuilding the broadcaster.
        if (SdkDiagnosisManager.isEnabled()) {
            DiagnosisLogger.writeLogBytes(AnalyticsEvent.RTM_MESSAGE, bytes)
        }
        session.listeners.forEach { it.dispatchMessage(bytes) }
    }

    /** 通知会话中的全部监听器。 */
    fun notifyListeners() {
        session.listeners.forEach { it.notifyListeners() }
    }

    /** 诊断开启时记录事件字节，再把事件转发给会话中的全部监听器。 */
    fun dispatchEvent(eventId: Int, bytes: ByteArray) {
        if (SdkDiagnosisManager.isEnabled()) {
            DiagnosisLogger.writeLogBytes(AnalyticsEvent.RTM_MESSAGE, bytes)
        }
        session.listeners.forEach {
            it.dispatchEvent(eventId, bytes)
        }
    }
}
