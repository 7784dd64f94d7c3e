/*
 * Declares a final class with no declared members.
 */
package co.rendania.translation;

public final class TranslationHelper {
}
