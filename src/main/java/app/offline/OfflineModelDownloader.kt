/*
 * Downloads an offline model package's archive over HTTP into a temporary file under rootDir,
 * extracts it, and moves the result into the package's final directory. download drives the
 * sequence. It reports DOWNLOADING and calls downloadWithRetry, which tries fetchToFile up to
 * three times. fetchToFile resumes from any partial file through openConnection. Once the archive
 * is complete, download reports UNZIPPING, extracts into a hidden working directory and moves that
 * into finalDir. The shared cancelled flag and activeCalls set let cancelAll stop work in
 * progress, and cancellation surfaces as InterruptedException.
 */
package app.offline

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OfflineModelDownloader(
    val rootDir: File,
) {

    companion object {
        /**
         * Computed once when the class loads, and passed as the tag for retry warnings sent to
         * SdkDiagnosisManager.
         */
        val logTag: String =

            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    101, 17, 38, 5, -1, 122, 95, 103, 69, 19, 37,
                    5, -46, 123, 77, 68, 70, 24, 33, 13, -13, 102,
                ),
                byteArrayOf(42, 119, 64, 105, -106, 20, 58, 42),
            )
    }

    /**
     * One client serves every request this instance makes: 30 seconds to connect, and 60 seconds
     * for each read or write.
     */
    val client: OkHttpClient = OkHttpClient.Builder()

        .connectTimeout(30, TimeUnit.SECONDS)

        .readTimeout(60, TimeUnit.SECONDS)

        .writeTimeout(60, TimeUnit.SECONDS)

        .build()

    /**
     * Nothing in this class sets the flag back to false, so after cancelAll this instance rejects
     * every later download.
     */
    val cancelled = AtomicBoolean(false)

    /**
     * A concurrent key set, so cancelAll can iterate it while openConnection adds and removes
     * calls.
     */
    val activeCalls = ConcurrentHashMap.newKeySet<Call>()

    /**
     * Setting the flag first means checks in download, openConnection, the read loop and the
     * extractor stop even work that holds no registered call.
     */
    fun cancelAll() {
        cancelled.set(true)
        activeCalls.forEach { it.cancel() }
    }

    /**
     * Any failure leaves zipFile on disk, so the next call for the same package resumes from its
     * length instead of starting over.
     */
    fun download(
        pkg: OfflineModelPackage,
        listener: PackageListener,
    ) {
        if (cancelled.get()) {
            throw InterruptedException(

                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -40, 52, -62, -96, -96, 45, -28, -74, -38, 61, -64, -87, -91, 99, -27, -7,
                        -64, 60, -56, -93, -88, 39, -95, -11, -42, 60, -57, -87, -91, 47, -28, -14,
                    ),
                    byteArrayOf(-73, 82, -92, -52, -55, 67, -127, -106),
                )
            )
        }

        // Checked before anything is created or deleted beneath it.
        val targetDownloadDir = pkg.extractParentDir
        ensureInsideRoot(targetDownloadDir)

        val zipFile = tempFile(pkg)

        // For folderName "en" this gives ".en.unzipping.tmp" inside extractParentDir.
        val workingDirectoryName =
            "." + pkg.folderName + ".unzipping.tmp"

        val workingDir = File(
            targetDownloadDir,
            workingDirectoryName,
        )

        listener.onPackageStateChanged(
            pkg.toPackageInfo(
                state = TmkOfflineModelPackageState.DOWNLOADING,
            ),
        )

        downloadWithRetry(
            pkg = pkg,
            target = zipFile,
            listener = listener,
        )

        // Checked again so that a cancel arriving during the last bytes does not start extraction.
        if (cancelled.get()) {
            throw InterruptedException(

                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        27, 5, 73, 107, -47, 104, -121, 124, 25, 12, 75, 98, -44, 38, -122, 51,
                        3, 13, 67, 104, -39, 98, -62, 63, 21, 13, 76, 98, -44, 106, -121, 56,
                    ),
                    byteArrayOf(116, 99, 47, 7, -72, 6, -30, 92),
                )
            )
        }

        listener.onPackageStateChanged(
            pkg.toPackageInfo(
                state = TmkOfflineModelPackageState.UNZIPPING,
            ),
        )

        // Clears leftovers from an earlier extraction so stale files cannot mix with the new ones.
        workingDir.deleteRecursively()

        ZipExtractor.extractZip(
            file = zipFile,
            destDir = workingDir,

            isCancelled = { cancelled.get() },

            onProgress = { progress ->
                listener.onUnzipProgress(
                    pkg.toPackageInfo(
                        state = TmkOfflineModelPackageState.UNZIPPING,

                        unzipProgress = progress,
                    ),
                )
            },
        )

        // The archive may wrap its content in a folder named after the package.
        val unzippedFolder = File(
            workingDir,
            pkg.folderName,
        )

        // Moves the inner folder if the archive wrapped its content, otherwise the whole working
        // directory.
        val sourceToMove =
            if (unzippedFolder.exists()) {
                unzippedFolder
            } else {
                workingDir
            }

        targetDownloadDir.mkdirs()

        // Verified before the recursive delete, so that delete cannot remove anything outside
        // rootDir.
        ensureInsideRoot(pkg.finalDir)

        pkg.finalDir.deleteRecursively()

        // renameTo can fail, for example across filesystems, so the content is copied and the
        // source removed instead.
        if (!sourceToMove.renameTo(pkg.finalDir)) {
            sourceToMove.copyRecursively(
                target = pkg.finalDir,
                overwrite = true,
            )

            sourceToMove.deleteRecursively()
        }

        // Removes the working directory when only its inner folder was moved, and deletes the
        // finished archive.
        workingDir.deleteRecursively()
        zipFile.delete()
    }

    /**
     * The name depends only on fileSafeName, so repeated calls for one package share the same
     * partial file.
     */
    fun tempFile(pkg: OfflineModelPackage): File {
        val dir = File(rootDir, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
        dir.mkdirs()
        return File(dir, "${pkg.fileSafeName}.zip.tmp")
    }

    fun downloadWithRetry(
        pkg: OfflineModelPackage,
        target: File,
        listener: PackageListener,
    ) {
        var lastError: Throwable? = null
        // Makes three attempts, sleeping 300 ms after the first failure and 600 ms after the
        // second. No sleep follows the last failure.
        for (attempt in 0 until 3) {
            try {
                fetchToFile(pkg, target, listener)
                return
            } catch (t: Throwable) {
                lastError = t
                // Cancellation is never retried, and the original exception is rethrown unchanged.
                if (cancelled.get() || t is InterruptedException) {
                    throw t
                }
                SdkDiagnosisManager.logSdk(
                    logTag,
                    "download retry ${attempt + 1}/2 failed: ${pkg.name}",
                    'W',
                    t,
                )
                if (attempt < 2) {
                    Thread.sleep(300L * (attempt + 1))
                }
            }
        }

        // Reached only after all three attempts have failed, with the last error kept as the
        // cause.
        throw IOException(

            "download failed: " + lastError?.message,

            lastError,
        )
    }

    fun fetchToFile(
        pkg: OfflineModelPackage,
        target: File,
        listener: PackageListener,
    ) {
        target.parentFile?.mkdirs()

        // A file left by an earlier attempt sets the byte offset to resume from.
        val existing =
            if (target.exists()) {
                target.length()
            } else {
                0L
            }

        val response =
            openConnection(

                pkg = pkg,
                existing = existing,
            )

        response.use { http ->
            // A partial file whose range the server rejects or ignores is downloaded again from the start.
            if (existing > 0L && http.code == 416) {
                target.delete()
                // The deleted file makes existing 0 on the retry, so this recursion goes only one
                // level deep.
                fetchToFile(pkg, target, listener)
                return
            }

            if (existing > 0L && http.code != 206) {
                target.delete()
                fetchToFile(pkg, target, listener)
                return
            }

            // Reached only for fresh downloads or 206 responses, so any other non-2xx code here is
            // a real failure.
            if (!http.isSuccessful && http.code != 206) {
                throw IOException(

                    "HTTP " + http.code + " " + http.message,
                )
            }

            val body = http.body
                ?: throw IOException(

                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            66, 127, 57, 80, 3, -33, -8, 16, 84, 98,
                            38, 74, 9, -102, -86, 23, 72, 118, 48,
                        ),
                        byteArrayOf(39, 18, 73, 36, 122, -1, -118, 117),
                    )
                )

            // Stays -1 when the server sends no length, and progress then reports -1 as the total.
            var contentLength = body.contentLength()

            // A 206 body covers only the remaining bytes: with 4000 bytes on disk and 6000 sent,
            // the total becomes 10000.
            if (http.code == 206 && contentLength > 0L) {
                contentLength += existing
            }

            // By this point existing > 0 implies a 206 response, so appending continues the file
            // at the right offset.
            val append = existing > 0L

            var downloaded = existing

            body.byteStream().use { input ->
                FileOutputStream(target, append).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)

                    while (true) {
                        if (cancelled.get()) {
                            throw InterruptedException(

                                StringFogHelper.fogImpl.decrypt(
                                    byteArrayOf(
                                        -59, -15, -74, 30, 105, 114, 28, -47, -57, -8, -76, 23, 108, 60, 29, -98,
                                        -35, -7, -68, 29, 97, 120, 89, -110, -53, -7, -77, 23, 108, 112, 28, -107,
                                    ),
                                    byteArrayOf(-86, -105, -48, 114, 0, 28, 121, -15),
                                )
                            )
                        }

                        // A cancel is seen between buffer reads, since the call has already left
                        // activeCalls once openConnection returned.
                        val read = input.read(buffer)

                        // read returns -1 at end of stream, which ends the copy.
                        if (read <= 0) {
                            break
                        }

                        output.write(
                            buffer,
                            0,
                            read,
                        )

                        downloaded += read

                        listener.onDownloadProgress(
                            pkg.toPackageInfo(
                                state = TmkOfflineModelPackageState.DOWNLOADING,

                                progress = downloaded,

                                totalProgress = contentLength,
                            ),
                        )
                    }
                }
            }
        }
    }

    fun openConnection(

        pkg: OfflineModelPackage,
        existing: Long,
    ): Response {
        if (cancelled.get()) {
            throw InterruptedException(

                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -125, 45, 100, 36, -96, -95, 119, -60, -127, 36, 102, 45, -91, -17, 118, -117,
                        -101, 37, 110, 39, -88, -85, 50, -121, -115, 37, 97, 45, -91, -93, 119, -128,
                    ),
                    byteArrayOf(-20, 75, 2, 72, -55, -49, 18, -28),
                )
            )
        }

        // When existing is greater than 0, adds a header with the value "bytes=<existing>-",
        // asking for everything from that offset to the end.
        val request = Request.Builder()

            .url(pkg.url)

        // Resume a partial download from the bytes already on disk.
        if (existing > 0L) {
            request.header(

                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-58, 63, 69, -3, -28),
                    byteArrayOf(-108, 94, 43, -102, -127, -110, 18, 126),
                ),

                "bytes=" + existing + "-",
            )
        }

        val call = client.newCall(request.build())

        // Registered only while execute runs, so cancelAll can abort a connection that is still
        // waiting for headers.
        activeCalls += call

        return try {
            call.execute()
        } finally {
            activeCalls.remove(call)
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The root itself
     * passes, and the separator suffix stops a sibling such as "/data/m2" from matching root
     * "/data/m".
     */
    fun ensureInsideRoot(file: File) {
        val root = rootDir.canonicalFile
        val canonicalTarget = file.canonicalFile
        val rootPath = root.path
        val targetPath = canonicalTarget.path

        if (targetPath != rootPath && !targetPath.startsWith(rootPath + File.separator)) {
            throw SecurityException(

                "offline model path outside root: " + file.absolutePath
            )
        }
    }
}
