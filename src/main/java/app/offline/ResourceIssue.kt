/*
 * Pairs an offline resource's path and label with its download phase and optional package state.
 */
package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState

data class ResourceIssue(
  val phase: DownloadPhase,
  val packageStatus: TmkOfflineModelPackageState?,
  val path: String,
  val label: String,
)
