/*
 * Keeps a JSON manifest of recorded packages in one directory, with an entry per package name
 * (version and record time) plus a shared base URL. getCurrentVersion and recordPackage hold the
 * lock; loadIndex and saveIndex take none, so the lock is exposed for callers using them directly.
 */
package app.offline

import co.rendania.translation.StringFogHelper
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class PackageIndexStore(private val dir: File) {
    private val gson = Gson()
    private val file: File = File(dir, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
    internal val lock = ReentrantLock()
    internal val indexFile: File get() = file

    fun getCurrentVersion(): String? = lock.withLock {
        if (file.exists()) loadIndex().baseURL else null
    }

    /**
     * The read, update and write run under one lock hold, so concurrent records do not drop each
     * other's entries; a repeated name replaces its earlier entry.
     */
    fun recordPackage(pkg: OfflineModelPackage, baseURL: String) = lock.withLock {
        val index = loadIndex().withBaseURL(baseURL)
        index.packages[pkg.name] = OfflineModelManifestEntry(pkg.version, System.currentTimeMillis())
        saveIndex(index)
    }

    /**
     * A missing, empty or unparseable file yields an empty manifest, which the next save
     * overwrites.
     */
    fun loadIndex(): OfflineModelManifest {
        if (!file.exists()) return OfflineModelManifest()
        return runCatching { gson.fromJson(file.readText(), OfflineModelManifest::class.java) }.getOrNull()
            ?: OfflineModelManifest()
    }

    fun saveIndex(manifest: OfflineModelManifest) {
        dir.mkdirs()
        file.writeText(gson.toJson(manifest))
    }
}
