/*
 * Who the online session runs for: the device information, the business API URL and the user id.
 */
package app.config

import channel.DeviceInfoProvider

data class ProjectCredentials(
    val deviceInfoProvider: DeviceInfoProvider,
    val businessUrl: String,
    val userId: String
)
