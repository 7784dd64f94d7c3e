/*
 * Describes one downloadable offline model package, with its source URL and extraction and final
 * directories, and turns it into a status record for progress reporting. The name is read as
 * "type/name": toPackageInfo splits it at the first slash, and fileSafeName flattens it for file
 * use. The version defaults to the URL when none is given.
 */
package app.offline

import co.rendania.translation.StringFogHelper
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

data class OfflineModelPackage(
    val name: String,
    val url: String,
    val extractParentDir: File,
    val finalDir: File,
    val folderName: String,
    val version: String = url
) {
    /**
     * Every slash becomes an underscore, so "asr/en/small" gives "asr_en_small".
     */
    val fileSafeName: String = name.replace('/', '_')

    @JvmField
    val isDefaultName: Boolean = name == StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-103, 49, 7, 12, -106, 64, -50, -34))

    /**
     * For "asr/en/small", type is "asr" and name is "en/small"; a name without a slash yields the
     * whole name for both.
     */
    fun toPackageInfo(state: TmkOfflineModelPackageState, index:Int = 0,
                      total:Int = 0, progress:Long = 0,
                      totalProgress:Long = -1,unzipProgress:Double = 0.0):TmkOfflineModelPackageInfo{
        return TmkOfflineModelPackageInfo(
            packageKey = this.name,
            type = this.name.substringBefore('/'),
            name = this.name.substringAfter('/'),
            state = state,
            index = index,
            total = total,
            downloadedBytes =  progress,
            totalBytes = totalProgress,
            unzipProgress = unzipProgress,
            localDirectory = finalDir.absolutePath
        )
    }

    override fun toString(): String =
        "TmkOfflineModelPackage(name=$name, url=$url, extractParentDir=$extractParentDir, finalDir=$finalDir, folderName=$folderName, version=$version)"
}
