/*
 * Static info and warning forwarders to android.util.Log for the network runtime.
 */
package t;

import android.util.Log;

/** The network runtime's log. */
public final class RuntimeLog {
  private RuntimeLog() {
  }

  public static void info(String tag, String message) {
    Log.i(tag, message);
  }

  public static void warn(String tag, String message, Throwable error) {
    Log.w(tag, message, error);
  }
}
