package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState

internal data class ResourceIssue(
  val state: DownloadPhase,
  val packageStatus: TmkOfflineModelPackageState?,
  val path: String,
  val label: String,
)
