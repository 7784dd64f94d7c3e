/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package co.rendania.translation.auth

abstract class AuthBase
