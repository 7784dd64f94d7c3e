package app.translation.channel

/**
 * The online one-to-one engine as its satellites (TranslationEventForwarder, IdleStateReset,
 * LanguageConfigCoroutine, OneToOneSpeakerUpdate, requestDialog, channel.JoinCallback) name it.
 */
typealias SessionController = OnlineOneToOneEngine
