package app.translation.channel

/**
 * The two pipeline directions of a language pair, one for each way.
 */
internal data class PipelineDirections(
    val left: PipelineDirection,
    val right: PipelineDirection
)
