package app.translation.channel

/**
 * The online one-to-one engine as its satellites (TranslationEventForwarder, ResetIdleStateLambda,
 * LanguageConfigCoroutine, TranslateResultCoroutine, requestDialog, channel.JoinCallback) name it.
 */
typealias SessionController = OnlineChannelEngine2
