/*
 * Stamps each package status update with the fixed index and total this dispatcher was built with,
 * passes the stamped copy to OfflineModelDownloads.updatePackageInfo along with the shared lock
 * and package info list, and for download and unzip progress then posts a listener call to the
 * main thread.
 */
package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import java.util.concurrent.locks.ReentrantLock

/**
 * 为每次包状态更新附加当前序号与总数，并转发给下载监听器。
 */
internal class OfflineModelProgressDispatcher(
    private val currentIndex: Int,
    private val totalCount: Int,
    private val lock: ReentrantLock,
    private val statusSnapshot: MutableList<TmkOfflineModelPackageInfo>,
    private val listener: TmkOfflineModelDownloadListener?
) : PackageListener {
    private fun notifyDownloadProgress(info: TmkOfflineModelPackageInfo, currentIndex: Int, totalCount: Int) {
        // Does nothing when no download listener was supplied.
        val listener = this.listener ?: return
        listener.onOfflineModelDownloadProgress(
            info.packageKey,
            currentIndex,
            totalCount,
            info.downloadedBytes,
            info.totalBytes
        )
    }

    private fun notifyUnzipProgress(info: TmkOfflineModelPackageInfo) {
        val listener = this.listener ?: return
        listener.onOfflineModelUnzipProgress(info.packageKey, info.unzipProgress)
    }

    override fun onPackageStateChanged(info: TmkOfflineModelPackageInfo) {
        // copy keeps every reported field and overrides only the two counters, so a package built
        // as index 2 of 5 always reports 2 and 5.
        val merged = info.copy(
            index = currentIndex,
            total = totalCount
        )
        OfflineModelDownloads.updatePackageInfo(lock, statusSnapshot, listener, merged)
    }

    override fun onDownloadProgress(info: TmkOfflineModelPackageInfo) {
        val merged = info.copy(
            index = currentIndex,
            total = totalCount
        )
        OfflineModelDownloads.updatePackageInfo(lock, statusSnapshot, listener, merged)
        // The status update runs first on the calling thread, and the listener call is only queued
        // afterwards.
        OfflineModelDownloads.postToMain {
            notifyDownloadProgress(
                merged,
                currentIndex,
                totalCount
            )
        }
    }

    override fun onUnzipProgress(info: TmkOfflineModelPackageInfo) {
        val merged = info.copy(
            index = currentIndex,
            total = totalCount
        )
        OfflineModelDownloads.updatePackageInfo(lock, statusSnapshot, listener, merged)
        OfflineModelDownloads.postToMain {
            // Unzip progress is reported instead of byte counts.
            notifyUnzipProgress(merged)
        }
    }
}
