/*
 * The model-readiness service the SDK queries (hasValidModels, isPackageReady) is the offline model
 * downloader itself.
 */
package model

typealias ModelManager = app.offline.OfflineModelDownloads
