/*
 * Turns a package into a state. It returns ValidationSuccess when the filesystem check gives
 * READY. Otherwise it returns a ValidationFailure whose message comes first from the downloader's
 * package state and then from the filesystem phase.
 */
package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

object PackageStatusResolver {

    fun resolve(baseDir: File, pkg: OfflineModelPackage): BaseState {
        val index = PackageIndexStore(baseDir)
        val fsPhase = ModelPackageValidator.checkPackage(pkg)
        if (fsPhase == DownloadPhase.READY) {
            return ValidationSuccess.INSTANCE
        }
        // The index and the downloader state are only consulted after a failed check, to tell an
        // update or an interrupted download apart from a missing directory.
        val packageState =
            OfflineModelDownloads.checkPackageState(baseDir, index, pkg)
        val issue = ResourceIssue(
            phase = fsPhase,
            packageStatus = packageState,
            path = pkg.finalDir.absolutePath,
            label = pkg.name,
        )
        return ValidationFailure(
            missingPath = issue.path,
            description = describeFailure(issue),
            issue = issue
        )
    }

    fun describeFailure(issue: ResourceIssue): String {
        val status = issue.packageStatus
        if (status != null) {
            when (status) {
                TmkOfflineModelPackageState.NEEDS_UPDATE ->
                    return "模型资源需要更新，请重新下载：${issue.label}"
                TmkOfflineModelPackageState.NOT_DOWNLOADED_COMPLETELY ->
                    return "模型资源未下载完成，请继续下载：${issue.label}"
                else -> Unit
            }
        }
        // Any other package state, or a null one, falls through to the phase. For example, a state
        // outside the two handled ones combined with phase INCOMPLETE gives the re-download
        // message.
        return when (issue.phase) {
            DownloadPhase.READY -> "模型资源不可用：${issue.label}"
            DownloadPhase.MISSING_DIRECTORY,
            DownloadPhase.EMPTY_DIRECTORY -> "模型目录缺失或为空，请先下载模型：${issue.label}"
            DownloadPhase.INCOMPLETE -> "模型资源包不完整，请重新下载：${issue.label}"
        }
    }
}
