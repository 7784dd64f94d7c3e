/*
 * Adds Boolean.hashCode of a flag to a running hash, then multiplies the sum by the given factor.
 */
package app.auth;

// Folds a boolean's hash into a running hash value.
public abstract class BooleanHashCombiner {
    public static int hashCombine(int hash, int multiplier, boolean element) {
        return (Boolean.hashCode(element) + hash) * multiplier;
    }
}
