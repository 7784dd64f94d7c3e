/*
 * Stage of one package's download.
 */
package app.offline

enum class PackagePhase {
    DOWNLOADING,
    UNZIPPING,
    DONE,
    IDLE,
}
