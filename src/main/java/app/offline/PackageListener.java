/*
 * Receives notice when an offline model package fails, becomes ready or is removed, each time with
 * its package info.
 */
package app.offline;

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo;

public interface PackageListener {
    void onPackageFailed(TmkOfflineModelPackageInfo info);

    void onPackageReady(TmkOfflineModelPackageInfo info);

    void onPackageRemoved(TmkOfflineModelPackageInfo info);
}
