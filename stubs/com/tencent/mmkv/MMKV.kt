/*
 * Stand-in for the MMKV key-value store (the served library needs its Android native library):
 * a small properties file under <filesDir>/mmkv, loaded on first use and rewritten on each encode.
 * Only the members the SDK calls.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val values = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }

    fun encode(key: String, value: String?): Boolean =
        if (value == null) remove(key) else put(key, STRING + value)

    fun encode(key: String, value: Int): Boolean = put(key, INT + value)

    fun decodeInt(key: String, defaultValue: Int): Int =
        get(key)?.takeIf { it.startsWith(INT) }?.substring(INT.length)?.toIntOrNull() ?: defaultValue

    private fun get(key: String): String? = synchronized(this) { values.getProperty(key) }

    private fun put(key: String, stored: String): Boolean = synchronized(this) {
        values.setProperty(key, stored)
        save()
    }

    private fun remove(key: String): Boolean = synchronized(this) {
        values.remove(key)
        save()
    }

    private fun save(): Boolean = runCatching {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use { values.store(it, null) }
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }.isSuccess

    companion object {
        private const val STRING = "s:"
        private const val INT = "i:"

        @Volatile
        private var rootDir: File? = null

        @Volatile
        private var defaultInstance: MMKV? = null

        /** Sets the store's root to <filesDir>/mmkv and returns its path. */
        @JvmStatic
        fun initialize(context: Context): String {
            val root = File(context.filesDir, "mmkv")
            root.mkdirs()
            synchronized(this) {
                if (root != rootDir) {
                    rootDir = root
                    defaultInstance = null
                }
            }
            return root.absolutePath
        }

        /** The default store, or null before [initialize]. */
        @JvmStatic
        fun defaultMMKV(): MMKV? = synchronized(this) {
            val root = rootDir ?: return null
            defaultInstance ?: MMKV(File(root, "mmkv.default")).also { defaultInstance = it }
        }
    }
}
