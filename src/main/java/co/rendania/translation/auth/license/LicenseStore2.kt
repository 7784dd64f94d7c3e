/*
 * Declares an empty interface with no members, which LicenseFileStore implements.
 */
package co.rendania.translation.auth.license

interface LicenseStore2
