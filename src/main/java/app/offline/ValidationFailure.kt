/*
 * A failure state that carries the package path, a readable message and the originating
 * ResourceIssue.
 */
package app.offline

data class ValidationFailure(
    val missingPath: String,
    val description: String,
    val issue: ResourceIssue
) : BaseState() {
    val message: String get() = description

    override fun toString(): String =
        "Failure(missingPath=$missingPath, description=$description, issue=$issue)"
}
