/*
 * Bridges package status changes to an OfflineModelManager.DownloadCallback: state changes are only
 * logged to SDK diagnostics, unzip progress is ignored, and download progress forwards the package
 * key with downloaded and total bytes to onProgress.
 */
package app.offline

import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo

/**
 * 将包状态与下载进度转发给 OfflineModelManager.DownloadCallback。
 */
internal class DownloadCallbackAdapter(private val callback: OfflineModelManager.DownloadCallback) : PackageListener {
    override fun onPackageStateChanged(info: TmkOfflineModelPackageInfo) {
        // The log tag is decrypted at call time from two byte arrays, and the message carries the
        // package key and its state.
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    125, -76, -74, -116, 37, 45, -37, -10, 71, -68, -112,
                    -84, 39, 46, -37, -46, 72, -73, -68, -92, 38, 57
                ),
                byteArrayOf(41, -39, -35, -61, 67, 75, -73, -97)
            ),
            "package state ${info.packageKey}: ${info.state}"
        )
    }

    override fun onUnzipProgress(info: TmkOfflineModelPackageInfo) = Unit

    override fun onDownloadProgress(info: TmkOfflineModelPackageInfo) {
        callback.onProgress(info.packageKey, info.downloadedBytes, info.totalBytes)
    }
}
