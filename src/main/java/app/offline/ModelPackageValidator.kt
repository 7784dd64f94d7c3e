/*
 * Sorts an offline model package's directory into a DownloadPhase by running checks in order. It
 * first checks that the path is an existing directory, then that some file anywhere beneath it has
 * content. When asked, it also checks for a non-empty file whose extension is in modelExtensions.
 * The first check that fails decides the phase, and READY is returned only when every check
 * passes.
 */
package app.offline

import co.rendania.translation.StringFogHelper
import java.io.File

object ModelPackageValidator {
    /**
     * Packages with the default name skip the model-extension check, so any non-empty content
     * makes them READY.
     */
    fun checkPackage(pkg: OfflineModelPackage): DownloadPhase =
        checkDirectory(pkg.finalDir, !pkg.isDefaultName)

    fun checkDirectory(dir: File, checkModels: Boolean): DownloadPhase {
        if (!dir.exists() || !dir.isDirectory) return DownloadPhase.MISSING_DIRECTORY
        if (!hasNonEmptyFile(dir)) return DownloadPhase.EMPTY_DIRECTORY
        if (checkModels && !containsModelFile(dir)) return DownloadPhase.INCOMPLETE
        return DownloadPhase.READY
    }

    fun hasNonEmptyFile(dir: File): Boolean {
        // listFiles gives null when the path is not a readable directory, and that counts as no
        // content.
        val children = dir.listFiles() ?: return false
        return children.any { child ->
            when {
                child.isFile && child.length() > 0L -> true
                child.isDirectory -> hasNonEmptyFile(child)
                else -> false
            }
        }
    }

    // Lower-case file extensions that count as model data
    val modelExtensions = setOf(
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-59, 82, 40),
            byteArrayOf(-89, 59, 70, -72, 82, 99, -83, -28)
        ),
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(16, -75, -35, -22),
            byteArrayOf(127, -37, -77, -110, -2, 67, 52, -110)
        ),
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-66, -116, -29, -14, 68),
            byteArrayOf(-56, -29, -128, -109, 38, -78, -74, 83)
        ),
        StringFogHelper.fogImpl.decrypt(
            byteArrayOf(103, 29, -117, -125, -2),
            byteArrayOf(10, 114, -17, -26, -110, -33, 26, -33)
        )
    )
    fun containsModelFile(dir: File): Boolean =
        dir.listFiles()?.any { child ->
            when {
                child.isDirectory -> containsModelFile(child)
                child.isFile && child.length() > 0L -> {
                    // Case is ignored in the match, so an upper-case extension still finds its
                    // lower-case entry in the set.
                    val ext = child.extension.lowercase()
                    ext in modelExtensions
                }
                else -> false
            }
        } == true
}
