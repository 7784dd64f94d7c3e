package co.rendania.translation.offlinemodel

/**
 * 单个离线模型资源的当前状态。
 */
public data class TmkOfflineModelPackageInfo(
    val packageKey: String,
    val type: String,
    val name: String,
    val state: TmkOfflineModelPackageState,
    val index: Int = 0,
    val total: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L,
    val unzipProgress: Double = 0.0,
    val localDirectory: String,
)
