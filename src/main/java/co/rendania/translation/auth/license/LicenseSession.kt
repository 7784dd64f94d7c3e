/*
 * Implements the empty LicenseStore interface and holds one DeviceKeyManager instance.
 */
package co.rendania.translation.auth.license

import app.security.DeviceKeyManager

class LicenseSession : LicenseStore {
    val session = DeviceKeyManager
}
