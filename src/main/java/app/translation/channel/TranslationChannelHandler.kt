package app.translation.channel

/**
 * The result handler an engine hands its results to (AbstractChannelEngine.resultArena); it is
 * the abstract ChannelCallback.
 */
typealias TranslationChannelHandler = ChannelCallback
