/*
 * Turns the speaker volume entries reported by the Agora RTC engine into one log line. Each entry
 * becomes "uid:<uid> volume:<volume>", and the entries are joined inside square brackets, so an
 * empty array gives "[]".
 */
package app.log

import co.rendania.translation.StringFogHelper
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo

object VolumeFormatter {
    fun formatVolumeInfos(infos: Array<out AudioVolumeInfo>): String {
        return "[" + infos.joinToString(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())) { info ->
            formatVolumeInfo(info)
        } + "]"
    }

    fun formatVolumeInfo(info: AudioVolumeInfo): CharSequence {
        return "uid:${info.uid} volume:${info.volume}"
    }
}
