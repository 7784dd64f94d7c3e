/*
 * Outcome of validating offline model packages: DefaultPackageTask when every package is usable,
 * ValidationFailure otherwise.
 */
package app.offline

abstract class BaseState
