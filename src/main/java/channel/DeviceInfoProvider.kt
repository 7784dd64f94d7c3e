/*
 * Describes the device the SDK runs on; logged with the project URLs and carried in the online
 * session's credentials.
 */
package channel

import android.os.Build

object DeviceInfoProvider {
    override fun toString(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.SDK_INT}"
}
