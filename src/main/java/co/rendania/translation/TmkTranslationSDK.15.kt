/*
 * Singleton object holding one private helper that throws a given Throwable unchanged.
 */
package co.rendania.translation

import android.annotation.SuppressLint

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    // region 私有工具
    // Rethrows any Throwable without requiring a checked-exception declaration
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(t: Throwable): Nothing {
        // The cast to erased T is unchecked, so it cannot fail and the original throwable
        // propagates as is.
        throw t as T
    }
    // endregion
}
