/*
 * A result type with a single value, COMPLETED.
 */
package t;

public enum PresentResult {
    COMPLETED
}
