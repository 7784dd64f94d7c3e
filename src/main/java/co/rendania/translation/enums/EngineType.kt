/*
 * Kind of engine behind a channel: the cloud engine or the on-device one.
 */
package co.rendania.translation.enums

enum class EngineType {
    ONLINE,
    OFFLINE
}
