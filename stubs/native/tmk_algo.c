/*
 * Stand-in for the native voice-activity library tmk_algo (JNI side of co.rendania.speech.jni.AudioVadJni).
 * An energy-based detector: each frame's mean power is compared with a tracked noise floor, and the
 * frame counts as voice when the share of its power above the floor, 1 - noise/power, reaches the
 * threshold given to createVad (0.9 means the frame is at least ten times, 10 dB, above the floor).
 * The floor follows quiet frames down at once and drifts up slowly while no voice is heard.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define MIN_NOISE_POWER 2500.0 /* mean square of an amplitude of 50, about -56 dBFS */
#define NOISE_RISE 0.02

typedef struct {
    int sample_rate;
    float threshold;
    double noise_power;
} tmk_vad;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "mNativeVad", "J");
}

static tmk_vad *get_vad(JNIEnv *env, jobject self) {
    jfieldID fid = handle_field(env, self);
    if (fid == NULL) return NULL;
    return (tmk_vad *)(intptr_t)(*env)->GetLongField(env, self, fid);
}

JNIEXPORT jlong JNICALL
Java_co_rendania_speech_jni_AudioVadJni_createVad(JNIEnv *env, jobject self, jint sample_rate, jfloat threshold) {
    jfieldID fid = handle_field(env, self);
    if (fid == NULL) return 0;
    tmk_vad *old = (tmk_vad *)(intptr_t)(*env)->GetLongField(env, self, fid);
    free(old);
    tmk_vad *vad = (tmk_vad *)calloc(1, sizeof(tmk_vad));
    if (vad == NULL) return 0;
    vad->sample_rate = sample_rate;
    vad->threshold = threshold;
    vad->noise_power = MIN_NOISE_POWER;
    (*env)->SetLongField(env, self, fid, (jlong)(intptr_t)vad);
    return (jlong)(intptr_t)vad;
}

JNIEXPORT jboolean JNICALL
Java_co_rendania_speech_jni_AudioVadJni_isVoise(JNIEnv *env, jobject self, jshortArray samples, jlongArray energy) {
    tmk_vad *vad = get_vad(env, self);
    if (vad == NULL || samples == NULL) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, samples);
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    if (s == NULL) return JNI_FALSE;
    jlong abs_sum = 0;
    double power = 0.0;
    for (jsize i = 0; i < n; i++) {
        int v = s[i];
        abs_sum += v < 0 ? -v : v;
        power += (double)v * (double)v;
    }
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    if (energy != NULL && (*env)->GetArrayLength(env, energy) > 0) {
        (*env)->SetLongArrayRegion(env, energy, 0, 1, &abs_sum);
    }
    if (n == 0) return JNI_FALSE;
    power /= (double)n;

    jboolean voice = JNI_FALSE;
    if (power > vad->noise_power) {
        double score = 1.0 - vad->noise_power / power;
        voice = score >= vad->threshold ? JNI_TRUE : JNI_FALSE;
    }
    if (!voice) {
        if (power < vad->noise_power) {
            vad->noise_power = power;
        } else {
            vad->noise_power += (power - vad->noise_power) * NOISE_RISE;
        }
        if (vad->noise_power < MIN_NOISE_POWER) vad->noise_power = MIN_NOISE_POWER;
    }
    return voice;
}

JNIEXPORT void JNICALL
Java_co_rendania_speech_jni_AudioVadJni_destoryVad(JNIEnv *env, jobject self) {
    jfieldID fid = handle_field(env, self);
    if (fid == NULL) return;
    tmk_vad *vad = (tmk_vad *)(intptr_t)(*env)->GetLongField(env, self, fid);
    free(vad);
    (*env)->SetLongField(env, self, fid, (jlong)0);
}
