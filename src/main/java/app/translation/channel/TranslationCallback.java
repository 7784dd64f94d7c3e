/*
 * Reports completion of an operation: success, or an error code with message.
 */
package app.translation.channel;

public interface TranslationCallback {
    void onSuccess();
    void onError(int code, String msg);

}
