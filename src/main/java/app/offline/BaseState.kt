/*
 * Outcome of validating offline model packages: ValidationSuccess when every package is usable,
 * ValidationFailure otherwise.
 */
package app.offline

abstract class BaseState
