/*
 * Receives an offline model package's download progress, unzip progress and state changes, each
 * time with its package info.
 */
package app.offline;

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo;

public interface PackageListener {
    void onDownloadProgress(TmkOfflineModelPackageInfo info);

    void onUnzipProgress(TmkOfflineModelPackageInfo info);

    void onPackageStateChanged(TmkOfflineModelPackageInfo info);
}
