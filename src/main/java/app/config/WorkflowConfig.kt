/*
 * Where the workflow log of one session goes: its folder and its file name.
 */
package app.config

data class WorkflowConfig(
    val workflowDirPath: String,
    val workflowLogFileName: String
)
