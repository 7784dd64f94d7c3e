/*
 * Unpacks a zip archive into a destination directory one entry at a time, copying each file
 * through a single shared 16 KB buffer. The isCancelled callback is checked before each entry and
 * before each buffer read, and a true result aborts the extraction with an InterruptedException.
 * After each entry, onProgress gets the fraction of entries finished so far.
 */
package app.offline

import co.rendania.translation.StringFogHelper
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

object ZipExtractor {
    fun extractZip(
        file: File,
        destDir: File,
        isCancelled: () -> Boolean,
        onProgress: (Double) -> Unit,
    ) {
        destDir.mkdirs()
        // The canonical form resolves ".." segments and symlinks, so the containment check below
        // compares resolved paths.
        val canonicalDest = destDir.canonicalFile
        ZipFile(file).use { zip ->
            val total = zip.size().coerceAtLeast(1)
            var done = 0
            val entries = zip.entries()
            val buffer = ByteArray(16 * 1024)
            while (entries.hasMoreElements()) {
                if (isCancelled()) throw InterruptedException(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -118, -31, -56, -1, 19, -23, 116, 48, -120, -24, -54, -10, 22, -89, 117, 127,
                            -110, -23, -62, -4, 27, -29, 49, 115, -124, -23, -51, -10, 22, -21, 116, 116
                        ),
                        byteArrayOf(-27, -121, -82, -109, 122, -121, 17, 16)
                    )
                )
                val entry = entries.nextElement()
                // For example, the entry "../x" under /data/out resolves to /data/x, which fails
                // the prefix test.
                val outFile = File(destDir, entry.name).canonicalFile
                // Reject entries that would resolve outside the target directory.
                if (!outFile.path.startsWith(canonicalDest.path + File.separator) && outFile != canonicalDest) {
                    throw SecurityException("Zip entry outside target dir: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Parent folders are created here because an archive may list a file without a
                    // separate entry for its directory.
                    outFile.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(outFile).use { output ->
                            while (true) {
                                if (isCancelled()) throw InterruptedException(
                                    StringFogHelper.fogImpl.decrypt(
                                        byteArrayOf(
                                            -92, 29, 12, -57, 99, -7, 93, -39, -90, 20, 14, -50, 102, -73, 92, -106,
                                            -68, 21, 6, -60, 107, -13, 24, -102, -86, 21, 9, -50, 102, -5, 93, -99
                                        ),
                                        byteArrayOf(-53, 123, 106, -85, 10, -105, 56, -7)
                                    )
                                )
                                val n = input.read(buffer)
                                // read returns -1 at the end of the stream, which ends the copy
                                // for this entry.
                                if (n <= 0) break
                                output.write(buffer, 0, n)
                            }
                        }
                    }
                }
                // With 4 entries, this reports 0.5 after the second one, and directory entries
                // count toward the total too.
                done++
                onProgress(done.toDouble() / total.toDouble())
            }
        }
    }
}
