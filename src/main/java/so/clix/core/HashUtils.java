/*
 * Adds a string's hashCode to a running hash, then multiplies by prime; int overflow wraps.
 */
package so.clix.core;

public abstract class HashUtils {
    public static int combineHash(String str, int hash, int prime) {
        return (str.hashCode() + hash) * prime;
    }
}
