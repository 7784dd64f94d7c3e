/*
 * Callback contract with one method that receives a byte array.
 */
package app.callbacks;

public interface DataCallback {
    void onData(byte[] data);
}
