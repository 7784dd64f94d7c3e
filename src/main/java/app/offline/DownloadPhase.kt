/*
 * Result of checking an offline model package directory on disk, in the order the checks run.
 */
package app.offline

enum class DownloadPhase {
    READY,
    MISSING_DIRECTORY,
    EMPTY_DIRECTORY,
    INCOMPLETE,
}
