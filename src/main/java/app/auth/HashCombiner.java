/*
 * Adds a string's hashCode to a running hash, then multiplies the sum by the given factor.
 */
package app.auth;

// Folds a string's hash into a running hash value.
public abstract class HashCombiner {
    public static int hashCombine(String element, int hash, int multiplier) {
        return (element.hashCode() + hash) * multiplier;
    }
}
