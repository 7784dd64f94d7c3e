/*
 * Wraps a native voice-activity detector from the tmk_algo library. Construction creates the
 * native instance, isVoice passes samples to it, and destroy releases it, so destroy belongs after
 * the last isVoice call.
 */
package co.rendania.speech.jni

import kotlin.math.abs

class AudioVadJni (sampleRate:Int = 16000, threshold:Float = 0.9f){
    // Handle of the native VAD instance, set by the native code.
    private var mNativeVad : Long = 0
    companion object{
        init {
            System.loadLibrary("tmk_algo")
        }
    }

    private external fun createVad(sampleRate: Int, threshold : Float):Long
    private external fun isVoise(samples :ShortArray, energy :LongArray):Boolean
    private external fun destoryVad()

    init {
        createVad(sampleRate, threshold)
    }

    fun isVoice(samples:ShortArray, energy:LongArray):Boolean{
        return isVoise(samples, energy)
    }

    /**
     * Adds up sample magnitudes as a Long, so an empty or silent buffer gives 0, and samples [3,
     * -5] give 8.
     */
    fun getEnergy( samples:ShortArray):Long{
        var energy = 0L
        for (sample in samples) {
            energy += abs(sample.toInt()) // 计算每个样本的绝对值
        }
        return energy
    }

    fun destroy(){
        destoryVad()
    }

}
