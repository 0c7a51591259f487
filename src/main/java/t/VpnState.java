/*
 * Static holder linking a start request to the service's later report: start publishes a latch,
 * sends the config to the service and blocks until onStarted counts it down or 10 s pass. The
 * service calls onStarted and onStopped to set or clear the running instance, which isRunning,
 * reload and snapshot read. Every field is volatile because the caller, the service and reload's
 * pool thread all touch them.
 */
package t;

import android.content.Context;
import android.content.Intent;

import com.api.log.ClashRsVpnService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The VPN service's state as the module sees it: the running service, a start under way and why a start failed. */
public final class VpnState {
  private static volatile ClashRsVpnService service;
  private static volatile boolean connecting;
  private static volatile String startError;
  private static volatile CountDownLatch started;

  private VpnState() {
  }

  public static boolean isRunning() {
    return service != null;
  }

  public static boolean isConnecting() {
    return connecting;
  }

  public static String startError() {
    return startError;
  }

  /** Starts the VPN service with the config and waits up to 10 s for it to run or to report why it cannot. */
  public static void start(Context context, VpnConfig config) {
    final CountDownLatch latch = new CountDownLatch(1);
    // The latch is published before the service is asked to start, so an early onStarted already
    // finds it.
    started = latch;
    startError = null;
    connecting = true;
    try {
      context.startService(new Intent(context, ClashRsVpnService.class)
          .putExtra(ClashRsVpnService.EXTRA_CONTENT, config.content)
          .putExtra(ClashRsVpnService.EXTRA_PRIMARY, config.primary)
          .putExtra(ClashRsVpnService.EXTRA_TERTIARY, config.tertiary));
      // On timeout the error is set here; on a report in time, startError holds whatever onStarted
      // stored, null meaning success.
      if (!latch.await(10000L, TimeUnit.MILLISECONDS)) {
        startError = "VPN service did not start";
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, so callers further up still see it.
      Thread.currentThread().interrupt();
      startError = "VPN start interrupted";
    } finally {
      connecting = false;
    }
  }

  /** The service's report on a start: itself when it runs, else the error. */
  public static void onStarted(ClashRsVpnService running, String error) {
    service = running;
    startError = error;
    // Read once into a local so the null check and countDown act on the same latch even if a new
    // start replaces it; counting down a latch already at zero does nothing.
    final CountDownLatch latch = started;
    if (latch != null) {
      latch.countDown();
    }
  }

  public static void onStopped() {
    // Leaves startError as it was, so a stop does not erase why the last start failed.
    service = null;
  }

  /** Reloads the running service; the future always completes with a result. */
  public static CompletableFuture<ReloadResult> reload(Context context, String content, String primary, String tertiary) {
    return CompletableFuture.supplyAsync(() -> {
      final ClashRsVpnService running = service;
      if (running == null) {
        return new ReloadResult("VPN is not running", "NOT_RUNNING");
      }
      try {
        return running.reload(content, primary, tertiary);
      } catch (RuntimeException e) {
        // Stopped meanwhile: the service has no TUN device left.
        return new ReloadResult(String.valueOf(e.getMessage()), "RELOAD_FAILED");
      }
    });
  }

  public static JSONObject snapshot() throws JSONException {
    final ClashRsVpnService running = service;
    final VpnConfig config = running == null ? null : running.config();
    // Nulls are written as JSONObject.NULL because org.json's put with a null value removes the
    // key, and these keys must always be present.
    return new JSONObject()
        .put("running", running != null)
        .put("connecting", connecting)
        .put("startError", startError == null ? JSONObject.NULL : startError)
        .put("primary", config == null ? JSONObject.NULL : config.primary)
        .put("tertiary", config == null ? JSONObject.NULL : config.tertiary);
  }
}
