package app.translation.channel

/**
 * 调用方角色与链路追踪 ID。
 */
data class TraceMetadata(
    val role: String,
    val traceId: String
)
