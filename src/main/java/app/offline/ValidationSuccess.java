/*
 * The result of a validation that found every package usable, shared through the static INSTANCE
 * field.
 */
package app.offline;

public final class ValidationSuccess extends BaseState {
    public static final ValidationSuccess INSTANCE = new ValidationSuccess();
}
