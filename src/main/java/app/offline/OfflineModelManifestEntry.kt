package app.offline

import com.google.gson.annotations.SerializedName

/**
 * 离线模型清单条目
 *
 * 用于描述单个语言包的版本与下载信息。
 *
 * @param version 语言包版本号
 * @param downloadedAt 下载时间
 */
internal data class OfflineModelManifestEntry(
    @SerializedName("version") val version: String,
    @SerializedName("downloadedAt") val downloadedAt: Long
)
