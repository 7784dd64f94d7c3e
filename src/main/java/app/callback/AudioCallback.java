/*
 * Declares the operations an audio session exposes: lifecycle control (start, pause, resume,
 * reset, flush, release), muting, sample-rate and range settings, plus keyed parameter, message
 * and event calls.
 */
package app.callback;

/**
 * @brief Callbacks for audio session events.
 */
public interface AudioCallback {

    void start();

    void pause();

    void reset();

    void setChannelName(String value);

    void stopRecording();

    void release();

    void flush();

    void setSampleRate(int value);

    void resume();

    void mute();

    void unmute();

    void logEvent(String configKey, String configValue);

    void putParam(String key, String value);

    void removeParam(String key, String eventName);

    void sendMessage(String key, String value);

    void notifyChange(String key, String value);

    void setRange(int start, int end);
}
