/*
 * Pairs an error message with its code, both stored as given.
 */
package t;

/** A VPN reload's outcome: no error, or the error and its code. */
public final class ReloadResult {
  public final String error;
  public final String code;

  public ReloadResult(String error, String code) {
    this.error = error;
    this.code = code;
  }
}
