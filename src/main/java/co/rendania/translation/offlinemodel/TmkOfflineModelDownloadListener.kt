package co.rendania.translation.offlinemodel

/**
 * 接收离线模型资源下载、解压和可用性状态回调。
 */
public interface TmkOfflineModelDownloadListener {
    /**
     * 接收 SDK 内部事件。如果没有额外参数，args 为空。
     */
    public fun onOfflineModelEvent(name: String, args: Any?)

    /**
     * 单个资源下载进度。
     */
    public fun onOfflineModelDownloadProgress(fileName: String, index: Int, total: Int, downloaded: Long, fileTotal: Long)

    /**
     * 单个资源解压进度。
     */
    public fun onOfflineModelUnzipProgress(fileName: String, progress: Double)

    /**
     * 当前 SDK 配置需要的离线模型已准备完成。
     */
    public fun onOfflineModelReady()

    /**
     * 当前 SDK 配置需要的离线模型资源发生变化。
     */
    public fun onOfflineModelPackageInfosChanged(packages: List<TmkOfflineModelPackageInfo>)

    /**
     * 离线模型查询、下载或初始化失败。
     */
    public fun onOfflineModelError(code: Int, message: String)
}
