/*
 * Carries a failed lifecycle step's details as public final fields.
 */
package t;

/** A failed lifecycle step: the code the promise rejects with, its message, and the cause if one was thrown. */
public final class LifecycleError extends LifecycleResult {
  public final String code;
  public final String message;
  /**
   * May be null when the failure was detected rather than thrown.
   */
  public final Throwable cause;

  public LifecycleError(String code, String message, Throwable cause) {
    this.code = code;
    this.message = message;
    this.cause = cause;
  }
}
