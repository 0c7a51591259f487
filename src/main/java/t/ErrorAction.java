/*
 * Returned by copy error handlers; CopyErrorHandler turns TERMINATE into a CopyException.
 */
package t;

/** What a failed step of a recursive copy does next. */
public enum ErrorAction {
    SKIP,
    TERMINATE
}
