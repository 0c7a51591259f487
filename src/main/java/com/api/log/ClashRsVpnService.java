/*
 * Runs the VPN. A start intent carries the config content and two extra strings; the service
 * builds the TUN interface, hands its descriptor to the native runtime and reports the outcome to
 * VpnState. A disconnect intent, revocation or destruction stops the runtime and closes the
 * device. Static atomics carry state out to the module: whether socket protection is installed,
 * the last stop error, and a latch a caller can wait on until a disconnect has run. reload swaps
 * the runtime's config on the open descriptor and merges the extra settings.
 */
package com.api.log;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import t.ReloadResult;
import t.Utf8;
import t.VpnConfig;
import t.VpnState;

/**
 * The VPN service: it owns the TUN device and runs the native runtime on its descriptor. Started by VpnState with a
 * config, stopped by ClashRsModule with the disconnect action.
 */
public class ClashRsVpnService extends VpnService {
  public static final String ACTION_DISCONNECT = "com.clashrs.DISCONNECT";
  public static final String EXTRA_CONTENT = "content";
  public static final String EXTRA_PRIMARY = "primary";
  public static final String EXTRA_TERTIARY = "tertiary";

  /**
   * Checked before each connect, and installSocketProtect is called only while it is false.
   */
  public static final AtomicBoolean socketProtectInstalled = new AtomicBoolean(false);
  /** Why the last stop failed; null when it did not. */
  public static final AtomicReference<String> stopErrorRef = new AtomicReference<>();
  /** Counted down once a disconnect has been handled. */
  public static final AtomicReference<CountDownLatch> stopLatchRef = new AtomicReference<>();

  /**
   * Non-null only while a TUN device is open; closeTun sets it to null.
   */
  private ParcelFileDescriptor tun;
  private volatile VpnConfig config;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
      disconnect();
    } else if (intent != null && tun == null) {
      final VpnConfig requested = new VpnConfig(intent.getStringExtra(EXTRA_CONTENT),
          intent.getStringExtra(EXTRA_PRIMARY), intent.getStringExtra(EXTRA_TERTIARY));
      String error;
      try {
        error = connect(requested);
      } catch (Throwable e) {
        // Whatever fails here is the start's answer: the module is waiting for it.
        error = "VPN interface could not be established: " + e;
      }
      // On failure, any half-opened device is closed and the service stops itself before VpnState
      // hears the error.
      if (error != null) {
        closeTun();
        stopSelf();
      }
      // Each handled start makes one onStarted call: this service on success, or null with the
      // message on failure.
      VpnState.onStarted(error == null ? this : null, error);
    }
    // With START_NOT_STICKY, the system does not restart the service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onRevoke() {
    disconnect();
  }

  @Override
  public void onDestroy() {
    // Disconnects only when a device is still open, so a service that has already disconnected
    // does not report the stop again.
    if (tun != null) {
      disconnect();
    }
    super.onDestroy();
  }

  public VpnConfig config() {
    return config;
  }

  /** Establishes the TUN device and starts the runtime on it; the error, or null. */
  private String connect(VpnConfig requested) {
    if (!socketProtectInstalled.get()) {
      ClashRsModule.installSocketProtect();
    }
    // Single-element arrays that the native calls fill as out-parameters.
    final int[] status = new int[1];
    final int[] ipv6 = new int[1];
    // Asks the runtime whether the config uses IPv6. A nonzero ipv6[0] adds the IPv6 address and
    // the default IPv6 route.
    ClashRsModule.nativeConfigIpv6(Utf8.encode(requested.content), ipv6, status);
    final Builder builder = new Builder()
        .setSession(ClashRsModule.NAME)
        .setMtu(1500)
        .addAddress("172.19.0.1", 30)
        .addRoute("0.0.0.0", 0)
        .addDnsServer("172.19.0.2");
    if (ipv6[0] != 0) {
      builder.addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0);
    }
    // establish returns null when the app is not prepared as the VPN.
    tun = builder.establish();
    if (tun == null) {
      return "VPN interface could not be established";
    }
    final String error = ClashRsModule.nativeStartTunFdYaml(Utf8.encode(requested.content), tun.getFd(),
        Utf8.encode(getFilesDir().getAbsolutePath()), status);
    // The native call signals success with an empty string.
    if (!error.isEmpty()) {
      return error;
    }
    // Set only after the runtime has started, so config() stays null after any failed start.
    config = requested;
    return null;
  }

  /** Reloads the runtime on the same TUN device; null settings keep the current ones. */
  public ReloadResult reload(String content, String primary, String tertiary) {
    final int[] status = new int[1];
    // Needs an open device: with tun null this throws NullPointerException.
    final String error = ClashRsModule.nativeReloadTunFdYaml(Utf8.encode(content), tun.getFd(), status);
    if (!error.isEmpty()) {
      final String name = ClashRsModule.nativeErrorCodeName(status[0]);
      // The unspecific codes NONE and UNKNOWN become RELOAD_FAILED; any other code name is
      // returned as it is.
      return new ReloadResult(error, "NONE".equals(name) || "UNKNOWN".equals(name) ? "RELOAD_FAILED" : name);
    }
    final VpnConfig current = config;
    // content always replaces the old value; a null primary or tertiary keeps the current one.
    config = new VpnConfig(content, primary == null ? current.primary : primary,
        tertiary == null ? current.tertiary : tertiary);
    return new ReloadResult(null, null);
  }

  /** Stops the runtime and closes the TUN device, records any error and releases the waiting stop. */
  private void disconnect() {
    String error = null;
    if (tun != null) {
      // An error from stopping takes precedence over an error from closing the device.
      final String stopped = ClashRsModule.nativeStop(new int[1]);
      if (!stopped.isEmpty()) {
        error = stopped;
      }
      final String closed = closeTun();
      if (error == null) {
        error = closed;
      }
    }
    // Cleared, and VpnState notified, even when no device was open.
    config = null;
    VpnState.onStopped();
    // A successful stop leaves any earlier error in stopErrorRef as it was.
    if (error != null) {
      stopErrorRef.set(error);
    }
    // The latch is counted down after the error is recorded, so a waiter it wakes can already read
    // stopErrorRef.
    final CountDownLatch latch = stopLatchRef.get();
    if (latch != null) {
      latch.countDown();
    }
    stopSelf();
  }

  /** The error of closing the TUN device, or null. */
  private String closeTun() {
    // The field is cleared before the close, so a second call returns null and never closes the
    // device twice.
    final ParcelFileDescriptor closing = tun;
    tun = null;
    if (closing == null) {
      return null;
    }
    try {
      closing.close();
      return null;
    } catch (IOException e) {
      return e.getMessage();
    }
  }
}
