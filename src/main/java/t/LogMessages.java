/*
 * Builds the runtime's log text by plain string concatenation.
 */
package t;

/** The network runtime's log lines. */
public final class LogMessages {
  private LogMessages() {
  }

  public static String aclCommandResult(String requestId, String result) {
    return "ACL command " + requestId + ": " + result;
  }

  /** Names the request's size only: it may hold a whole profile. */
  public static String compileResult(String requestJson, boolean success) {
    // Example: a 120-character request that succeeded logs "VPN configuration compile succeeded
    // (120 chars)".
    return "VPN configuration compile " + (success ? "succeeded" : "failed") + " (" + requestJson.length() + " chars)";
  }
}
