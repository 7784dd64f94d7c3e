/*
 * Decodes a byte array with a key into a String through one shared StringFogImpl instance.
 */
package co.rendania.translation;

import com.github.megatronking.stringfog.xor.StringFogImpl;

public abstract class StringFogHelper {
    public static final StringFogImpl fogImpl = new StringFogImpl();

    public static String decrypt(byte[] data, byte[] key) {
        return fogImpl.decrypt(data, key);
    }
}
