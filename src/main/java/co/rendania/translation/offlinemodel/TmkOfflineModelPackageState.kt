package co.rendania.translation.offlinemodel

/**
 * 离线模型资源包的状态。
 */
public enum class TmkOfflineModelPackageState {
    READY,
    NEEDS_UPDATE,
    RESUMABLE,
    NEEDS_DOWNLOAD,
    DOWNLOADING,
    UNZIPPING,
    FAILED,
    CANCELLED;

    public companion object {
        /** The name the failure descriptions use for RESUMABLE: a download that can be continued. */
        @JvmField
        public val NOT_DOWNLOADED_COMPLETELY: TmkOfflineModelPackageState = RESUMABLE
    }
}
