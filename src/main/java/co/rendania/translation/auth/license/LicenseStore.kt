/*
 * Interface with no members, implemented by LicenseSession.
 */
package co.rendania.translation.auth.license

interface LicenseStore
