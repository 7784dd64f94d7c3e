/*
 * Whether a channel translates through the cloud, the on-device engine, both, or lets the SDK
 * choose.
 */
package co.rendania.translation.enums

enum class TranslationMode {
    ONLINE,
    OFFLINE,
    MIX,
    AUTO
}
