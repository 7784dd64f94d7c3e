/*
 * Reads integers from the default MMKV store, returning 0 when the key is missing or no instance
 * is available.
 */
package storage

import com.tencent.mmkv.MMKV

object MmkvHelper {
    fun readInt(key: String): Int {
        return MMKV.defaultMMKV()?.decodeInt(key, 0) ?: kotlin.run { 0 }
    }
}
