/*
 * Holds the Gson-mapped manifest of offline model packages, defaulting to version 1, an empty
 * baseURL and an empty insertion-ordered package map.
 */
package app.offline

import com.google.gson.annotations.SerializedName

/**
 * 离线模型清单
 *
 * 用于描述可下载的离线模型包信息。
 *
 * @param manifestVersion 清单版本号
 * @param baseURL 模型包基础下载地址
 * @param packages 模型包清单
 */
internal data class OfflineModelManifest(
    @SerializedName("manifestVersion") val manifestVersion: Int = 1,
    @SerializedName("baseURL") val baseURL: String = "",
    @SerializedName("packages") val packages: MutableMap<String, OfflineModelManifestEntry> = LinkedHashMap()
) {
    /**
     * 使用新的 baseURL 复制当前清单
     * @return 新的清单对象
     */
    fun withBaseURL(baseURL: String): OfflineModelManifest {
        // The new manifest holds the same packages map reference as this one.
        return OfflineModelManifest(
            manifestVersion = manifestVersion,
            baseURL = baseURL,
            packages = packages
        )
    }
}
