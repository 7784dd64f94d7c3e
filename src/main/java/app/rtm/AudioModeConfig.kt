/*
 * The online session seen from the channel engines: the same object as TranslationChannel.
 */
package app.rtm

typealias AudioModeConfig = TranslationChannel
