/*
 * Bridges JavaScript calls from a React Native app to a native network runtime reached through JNI
 * and to the Android VPN service. Most calls follow one pattern. Arguments are encoded as UTF-8
 * and passed to a native method that returns an error string, empty on success, and fills
 * one-element output arrays. The promise is then resolved, or rejected with a code mapped by
 * errorName. Start, reload and stop go through submitLifecycle, which runs them on the lifecycle
 * executor and settles each promise once. ACL updater commands run on aclWorker's executor and
 * report progress as device events, and activity results complete the pending VPN-permission and
 * battery-exemption requests.
 */
package com.api.log;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.module.annotations.ReactModule;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import t.AclCommandTask;
import t.AclWorker;
import t.ClashRsCompanion;
import t.Futures;
import t.JsonArrays;
import t.JsonObjects;
import t.LifecycleError;
import t.LifecycleResult;
import t.LifecycleRunner;
import t.LifecycleSuccess;
import t.LogMessages;
import t.RuntimeLog;
import t.Utf8;
import t.VpnConfig;
import t.VpnState;

/**
 * React Native bridge to the native network runtime and the Android VPN
 * service.
 */
@ReactModule(name = ClashRsModule.NAME)
public final class ClashRsModule extends NativeClashRsSpec
    implements ActivityEventListener {

  /**
   * Used as the module name both by the ReactModule annotation and by getName, so the two always
   * agree.
   */
  public static final String NAME = "NetworkRuntime";

  /**
   * Request codes tag the two activities this module launches, so onActivityResult can tell their
   * results apart; the two values must differ.
   */
  private static final int VPN_PREPARE_REQUEST = 49573;
  private static final int BATTERY_OPTIMIZATION_REQUEST = 49574;

  public static final ClashRsCompanion Companion = new ClashRsCompanion();

  /**
   * Native entry points share a convention: the returned string is an error message, empty on
   * success, while status[0] receives a numeric code for errorName and the other one-element
   * arrays receive outputs such as running flags, JSON text or handles.
   */
  public static final native String nativeStartYaml(
      byte[] content,
      byte[] dataDir,
      int[] status);
  public static final native String nativeReload(byte[] content, int[] status);
  public static final native String nativeStop(int[] status);
  public static final native String nativeIsRunning(int[] running, int[] status);
  public static final native String nativeStartTunFdYaml(
      byte[] content,
      int fd,
      byte[] dataDir,
      int[] status);
  public static final native String nativeReloadTunFdYaml(
      byte[] content,
      int fd,
      int[] status);
  /**
   * Called by installSocketProtect, which passes the VPN service class as a Class object.
   */
  public static final native void nativeSetSocketProtect(
      boolean enabled,
      Class<?> type);
  public static final native String nativeValidateConfig(
      byte[] content,
      int[] status);
  public static final native String nativeErrorCodeName(int code);
  public static final native String nativeLastError(
      String[] message,
      int[] status);
  /**
   * Invoked only from the static initializer below.
   */
  private static final native void nativeRegisterNatives();

  public static final native String nativeValidateTunFdYaml(
      byte[] content,
      int fd,
      int[] status);

  /**
   * The handle-based calls manage separately started runtimes: nativeStartRuntime writes a 64-bit
   * handle into handleOut, and the reload, stop and running calls take that handle back.
   */
  public static final native String nativeStartRuntime(
      byte[] content,
      byte[] dataDir,
      long[] handleOut,
      int[] status);
  public static final native String nativeReloadRuntime(
      long runtimeId,
      byte[] content,
      int[] status);
  public static final native String nativeStopRuntime(
      long runtimeId,
      int[] status);
  public static final native String nativeIsRuntimeRunning(
      long runtimeId,
      int[] running,
      int[] status);
  public static final native String nativeRuntimeStatus(
      String[] json,
      int[] status);
  public static final native String nativeTrafficSnapshot(
      String[] json,
      int[] status);
  public static final native String nativeDrainUserTraffic(
      String[] json,
      int[] status);
  public static final native String nativeConnectivityStatus(
      String[] json,
      int[] status);
  public static final native String nativeSessionBypassSnapshot(
      String[] json,
      int[] status);
  public static final native String nativeAddSessionBypassTargets(
      byte[] contentUtf8,
      int[] appliedOut,
      int[] status);
  public static final native String nativeClearSessionBypassTargets(
      int[] clearedOut,
      int[] status);
  public static final native String nativeSanitizeAclFile(
      byte[] mode,
      byte[] contentUtf8,
      String[] out,
      int[] status);
  /**
   * ACL request IDs cross this boundary as UTF-8 bytes; nativeAclCommand also receives this module
   * as its owner, along with the JSON command text.
   */
  public static final native void nativeAclPrepare(byte[] requestId);
  public static final native String nativeAclCommand(
      byte[] requestId,
      Object owner,
      String commandJson);
  public static final native void nativeAclCancel(byte[] requestId);
  public static final native void nativeAclForget(byte[] requestId);
  public static final native String nativeCompileVpnConfiguration(
      byte[] requestJsonUtf8,
      String[] out,
      int[] status);
  public static final native String nativeConfigIpv6(
      byte[] sourceYamlUtf8,
      int[] enabledOut,
      int[] status);

  /**
   * At most one request of each kind is in flight. Its promise is parked here until
   * onActivityResult settles it, and it is cleared before settling, so a later result with the
   * same code is ignored.
   */
  private Promise pendingBatteryOptimization;
  private Promise pendingPrepare;

  /**
   * Each callback turns the request ID into UTF-8 bytes for the matching native ACL call; the
   * command callback also logs the result and returns the native string unchanged.
   */
  private final AclWorker aclWorker =
      new AclWorker(
          requestId -> {
            nativeAclPrepare(requestId.getBytes(StandardCharsets.UTF_8));
            return Unit.INSTANCE;
          },
          requestId -> {
            nativeAclCancel(requestId.getBytes(StandardCharsets.UTF_8));
            return Unit.INSTANCE;
          },
          requestId -> {
            nativeAclForget(requestId.getBytes(StandardCharsets.UTF_8));
            return Unit.INSTANCE;
          },
          (requestId, commandJson) -> {
            final String result = nativeAclCommand(
                requestId.getBytes(StandardCharsets.UTF_8), this, commandJson);
            try {
              RuntimeLog.info("RuntimeData",
                  LogMessages.aclCommandResult(requestId, result));
            } catch (Throwable ignored) {
              // Logging must never affect the command result.
            }
            return result;
          });

  /**
   * Owns the executor that submitLifecycle queues start, reload and stop work on; invalidate shuts
   * it down, after which execute rejects new work.
   */
  private final LifecycleRunner lifecycleRunner = new LifecycleRunner();

  static {
    // Runs once at class initialization, so native registration happens before any constructor or
    // static native method of this class can run.
    nativeRegisterNatives();
  }

  public ClashRsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registering for activity results is what lets prepare and
    // requestBatteryOptimizationExemption receive their outcomes in onActivityResult.
    reactContext.addActivityEventListener(this);
  }

  /**
   * Enables native socket protection with the VPN service class and then sets the service's shared
   * flag; the flag is set only if the native call returns without throwing.
   */
  public static final void installSocketProtect() {
    nativeSetSocketProtect(true, ClashRsVpnService.class);
    ClashRsVpnService.socketProtectInstalled.set(true);
  }

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Nothing to unregister, matching addListener, because events go straight through the device
   * event emitter.
   */
  @Override
  public void removeListeners(double count) {
  }

  @Override
  public void onUserLeaveHint(@Nullable Activity activity) {
    ActivityEventListener.super.onUserLeaveHint(activity);
  }

  @Override
  public void onNewIntent(@NonNull Intent intent) {
  }

  @Override
  public void invalidate() {
    // Under the worker lock, the first call marks the worker invalidated, cancels every tracked
    // request and shuts down its executor, and later calls skip the block. aclUpdaterCommand
    // checks the same flag under the same lock, so no request can be registered after this
    // cancellation pass.
    synchronized (aclWorker) {
      if (!aclWorker.invalidated) {
        aclWorker.invalidated = true;
        for (String requestId : aclWorker.activeRequests) {
          aclWorker.cancel.invoke(requestId);
        }
        aclWorker.executor.shutdown();
      }
    }
    // Shut down on every call; work the executor already accepted may still run, while new
    // submissions get the runner-unavailable error from submitLifecycle.
    lifecycleRunner.executor.shutdown();
    super.invalidate();
  }

  @Override
  public void addListener(@NonNull String eventName) {
    // Events are emitted through DeviceEventManagerModule; nothing to register.
  }

  @Override
  public void start(@NonNull String configContent, @NonNull Promise promise) {
    try {
      // TUN configs need the Android VPN service. Permission is checked on the calling thread, so
      // a missing grant rejects at once without queuing any work.
      if (ClashRsCompanion.isTunConfig(configContent)) {
        final Intent intent = VpnService.prepare(getReactApplicationContext());
        if (intent != null) {
          promise.reject("START_FAILED", "VPN permission is not granted");
          return;
        }
        // Inside the queue, an already running VPN is reloaded rather than started twice;
        // otherwise the config is parsed with the default modes shown, the service is started, and
        // startError decides the outcome.
        submitLifecycle(promise, "START_FAILED", complete -> {
          if (VpnState.isRunning()) {
            performReload(configContent, null, null, complete);
          } else {
            VpnState.start(
                getReactApplicationContext(),
                VpnConfig.parse(configContent, "smart", "none"));
            final String startError = VpnState.startError();
            if (startError != null) {
              complete.invoke(
                  new LifecycleError("START_FAILED", startError, null));
            } else {
              complete.invoke(LifecycleSuccess.INSTANCE);
            }
          }
          return Unit.INSTANCE;
        });
        return;
      }
      // Non-TUN configs start the native runtime directly, with the app's files directory as its
      // data directory.
      submitLifecycle(promise, "START_FAILED", complete -> {
        final int[] status = new int[1];
        final String error = nativeStartYaml(
            Utf8.encode(configContent),
            Utf8.encode(
                getReactApplicationContext().getFilesDir().getAbsolutePath()),
            status);
        // An empty error means success; otherwise status[0] picks the rejection code, e.g. a code
        // whose native name is NONE or UNKNOWN falls back to START_FAILED.
        if (error.isEmpty()) {
          complete.invoke(LifecycleSuccess.INSTANCE);
        } else {
          complete.invoke(new LifecycleError(
              errorName(status[0], "START_FAILED"), error, null));
        }
        return Unit.INSTANCE;
      });
    } catch (Throwable e) {
      // Catches anything thrown before the work is queued; failures inside the queued work are
      // reported through complete instead.
      promise.reject("START_FAILED", e);
    }
  }

  @Override
  public void reload(@NonNull String configContent, @NonNull Promise promise) {
    // Queued on the same lifecycle executor as start and stop; performReload decides between the
    // VPN path and the plain runtime when the task runs, not when it is submitted.
    submitLifecycle(promise, "RELOAD_FAILED", complete -> {
      performReload(configContent, null, null, complete);
      return Unit.INSTANCE;
    });
  }

  @Override
  public void stop(@NonNull Promise promise) {
    try {
      submitLifecycle(promise, "STOP_FAILED", complete -> {
        try {
          // A running VPN is stopped through the service's disconnect action, and the outcome
          // comes back through shared references on the service class.
          if (VpnState.isRunning()) {
            final Context ctx = getReactApplicationContext();
            final AtomicReference<String> stopError =
                ClashRsVpnService.stopErrorRef;
            // Both references are reset before the intent is sent, so a stale error or latch from
            // an earlier stop cannot settle this one.
            stopError.set(null);
            final AtomicReference<CountDownLatch> stopLatchRef =
                ClashRsVpnService.stopLatchRef;
            stopLatchRef.set(new CountDownLatch(1));
            ctx.startService(new Intent(ctx, ClashRsVpnService.class)
                .setAction(ClashRsVpnService.ACTION_DISCONNECT));
            // The latch is read back from the reference rather than taken from the value set
            // above; a null here means the reference was cleared before waiting, and the recorded
            // error is used as it stands.
            final CountDownLatch stopLatch = stopLatchRef.get();
            final String error;
            if (stopLatch == null) {
              error = stopError.get();
            } else {
              // Waits up to ten seconds and blocks the lifecycle task meanwhile. The loop ends
              // once the CAS succeeds or a value is present: if the service wrote an error first,
              // the CAS fails, get returns non-null, and that error is kept.
              if (!stopLatch.await(10000L, TimeUnit.MILLISECONDS)) {
                // Publish the timeout only into an empty boundary so a real
                // error reported by the service is never overwritten.
                while (!stopError.compareAndSet(null, "stop_timeout")
                    && stopError.get() == null) {
                }
              }
              error = ClashRsVpnService.stopErrorRef.get();
            }
            // A null value counts as success; stop_timeout or any error from the service becomes
            // STOP_FAILED carrying that text.
            if (error == null) {
              complete.invoke(LifecycleSuccess.INSTANCE);
            } else {
              complete.invoke(new LifecycleError("STOP_FAILED", error, null));
            }
          } else {
            // Without a running VPN, only the plain native runtime is stopped.
            final int[] status = new int[1];
            final String error = nativeStop(status);
            if (error.isEmpty()) {
              complete.invoke(LifecycleSuccess.INSTANCE);
            } else {
              complete.invoke(new LifecycleError(
                  errorName(status[0], "STOP_FAILED"), error, null));
            }
          }
        } catch (InterruptedException e) {
          // The InterruptedException leaves the lambda unchecked, and submitLifecycle's catch
          // turns it into a STOP_FAILED error.
          throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
      });
    } catch (Throwable e) {
      promise.reject("STOP_FAILED", e);
    }
  }

  @Override
  public void validateConfig(
      @NonNull String configContent,
      @NonNull Promise promise) {
    try {
      final int[] status = new int[1];
      final byte[] content = Utf8.encode(configContent);
      // TUN configs go through the TUN-fd validator with 0 as the descriptor, since no tunnel is
      // opened during validation; other configs use the plain validator. Nothing is queued, so
      // this runs on the calling thread.
      final String error = ClashRsCompanion.isTunConfig(configContent)
          ? nativeValidateTunFdYaml(content, 0, status)
          : nativeValidateConfig(content, status);
      if (error.isEmpty()) {
        promise.resolve(true);
      } else {
        promise.reject(errorName(status[0], "INVALID_CONFIG"), error);
      }
    } catch (Throwable e) {
      promise.reject("INVALID_CONFIG", e);
    }
  }

  @Override
  public void isRunning(@NonNull Promise promise) {
    try {
      final int[] running = new int[1];
      final int[] status = new int[1];
      final String error = nativeIsRunning(running, status);
      if (error.isEmpty()) {
        // Reports only the native runtime's flag and does not consult VPN service state, unlike
        // getStatus.
        promise.resolve(running[0] != 0);
      } else {
        promise.reject(errorName(status[0], "STATUS_FAILED"), error);
      }
    } catch (Throwable e) {
      promise.reject("STATUS_FAILED", e);
    }
  }

  @Override
  public void startVpn(
      @NonNull String configContent,
      @NonNull String primary,
      @NonNull String tertiary,
      boolean isLocal,
      @NonNull Promise promise) {
    try {
      // Local (isLocal) requests are refused on Android before the config is even parsed.
      if (isLocal) {
        promise.reject(
            "UNSUPPORTED_PLATFORM",
            "system proxy synchronization is only supported on desktop");
        return;
      }
      // Parsed before the TUN check, so if parse throws IllegalArgumentException the catch below
      // rejects with INVALID_ARGUMENT and the parser's message.
      final VpnConfig config = VpnConfig.parse(configContent, primary, tertiary);
      if (!ClashRsCompanion.isTunConfig(configContent)) {
        promise.reject(
            "INVALID_ARGUMENT",
            "startVpn requires a host-owned TUN config");
        return;
      }
      final Intent intent = VpnService.prepare(getReactApplicationContext());
      if (intent != null) {
        promise.reject("START_FAILED", "VPN permission is not granted");
        return;
      }
      // Same start-or-reload choice as start, but with the parsed primary and tertiary values;
      // performReloadVpn checks again that the VPN is running when the task actually executes.
      submitLifecycle(promise, "START_FAILED", complete -> {
        if (VpnState.isRunning()) {
          performReloadVpn(
              config.content, config.primary, config.tertiary, complete);
        } else {
          VpnState.start(getReactApplicationContext(), config);
          final String startError = VpnState.startError();
          if (startError != null) {
            complete.invoke(
                new LifecycleError("START_FAILED", startError, null));
          } else {
            complete.invoke(LifecycleSuccess.INSTANCE);
          }
        }
        return Unit.INSTANCE;
      });
    } catch (IllegalArgumentException e) {
      promise.reject("INVALID_ARGUMENT", e.getMessage(), e);
    } catch (Throwable e) {
      promise.reject("START_FAILED", e);
    }
  }

  @Override
  public void reloadVpn(
      @NonNull String configContent,
      @NonNull String primary,
      @NonNull String tertiary,
      boolean isLocal,
      @NonNull Promise promise) {
    if (isLocal) {
      promise.reject(
          "UNSUPPORTED_PLATFORM",
          "system proxy synchronization is only supported on desktop");
      return;
    }
    try {
      // The parse result is discarded. This step only rejects bad input before queuing, and the
      // raw strings are passed on.
      VpnConfig.parse(configContent, primary, tertiary);
    } catch (IllegalArgumentException e) {
      promise.reject("INVALID_ARGUMENT", e);
      return;
    }
    // If the VPN has stopped by the time this runs, performReloadVpn completes with NOT_RUNNING
    // instead of reloading the plain runtime.
    submitLifecycle(promise, "RELOAD_FAILED", complete -> {
      performReloadVpn(configContent, primary, tertiary, complete);
      return Unit.INSTANCE;
    });
  }

  @Override
  public void installService(@NonNull Promise promise) {
    // No install step exists on this path, so it always resolves true.
    promise.resolve(true);
  }

  @Override
  public void prepare(@NonNull Promise promise) throws JSONException {
    // A null intent from VpnService.prepare means the permission is already held.
    final Intent intent = VpnService.prepare(getReactApplicationContext());
    final JSONObject diag = new JSONObject()
        .put("platform", "android")
        .put("permissionState", intent == null ? "granted" : "prompt")
        .put("serviceState", "not_applicable")
        .put("windowsDnsProtection", "not_applicable")
        .put("batteryOptimizationState", batteryOptimizationState())
        .put("blocker", intent == null ? "none" : "vpn_permission")
        .put("canProceed", intent == null);
    // When the permission is already granted, or when there is no Activity to show the prompt, the
    // diagnostics resolve at once. In the second case they report prompt as the state and
    // canProceed as false.
    if (intent == null) {
      promise.resolve(JsonObjects.stringify(diag));
      return;
    }
    final Activity activity = getReactApplicationContext().getCurrentActivity();
    if (activity == null) {
      promise.resolve(JsonObjects.stringify(diag));
      return;
    }
    // Only one permission request may be outstanding, as with the battery request: a second one would
    // drop the first promise unsettled.
    if (pendingPrepare != null) {
      promise.reject("INVALID_ARGUMENT", "VPN permission request is already active");
      return;
    }
    // Stored before launching so the result callback can find it; onActivityResult rebuilds the
    // diagnostics from the user's answer.
    pendingPrepare = promise;
    activity.startActivityForResult(intent, VPN_PREPARE_REQUEST);
  }

  @Override
  public void requestBatteryOptimizationExemption(@NonNull Promise promise) {
    // An app that is already exempt needs no prompt.
    if ("exempt".equals(batteryOptimizationState())) {
      promise.resolve(true);
      return;
    }
    if (pendingBatteryOptimization != null) {
      promise.reject(
          "INVALID_ARGUMENT", "battery optimization request is already active");
      return;
    }
    Activity activity = getReactApplicationContext().getCurrentActivity();
    if (activity == null) {
      promise.reject(
          "SERVICE_UNAVAILABLE", "an active Activity is required");
      return;
    }
    final Intent intent = new Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getReactApplicationContext().getPackageName()));
    // If no activity handles this settings action, the request is rejected instead of launched.
    if (intent.resolveActivity(getReactApplicationContext().getPackageManager())
        == null) {
      promise.reject(
          "SERVICE_UNAVAILABLE",
          "battery optimization settings are unavailable");
      return;
    }
    // Parked only after every check passes, so an early rejection never leaves a stale pending
    // promise.
    pendingBatteryOptimization = promise;
    activity.startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST);
  }

  @Override
  public void openPrivateDnsSettings(@NonNull Promise promise) {
    // Resolves true if any candidate settings screen launched and false if none did; it never
    // rejects.
    promise.resolve(launchFirstResolvable(privateDnsSettingsIntents()));
  }

  @Override
  public void onActivityResult(
      Activity activity,
      int requestCode,
      int resultCode,
      Intent data) {
    // The battery result code is ignored. The promise resolves with whether the app is exempt now,
    // read after the settings screen returns.
    if (requestCode == BATTERY_OPTIMIZATION_REQUEST
        && pendingBatteryOptimization != null) {
      Promise promise = pendingBatteryOptimization;
      pendingBatteryOptimization = null;
      // The effective exemption state is the only successful outcome.
      promise.resolve("exempt".equals(batteryOptimizationState()));
      return;
    }
    // Results for other request codes, or results arriving with nothing pending, are ignored.
    if (requestCode != VPN_PREPARE_REQUEST || pendingPrepare == null) {
      return;
    }
    final Promise promise = pendingPrepare;
    pendingPrepare = null;
    try {
      // Only RESULT_OK counts as granted; a cancel or any other code reports denied, with
      // vpn_permission as the blocker.
      final boolean granted = resultCode == Activity.RESULT_OK;
      final JSONObject diag = new JSONObject()
          .put("platform", "android")
          .put("permissionState", granted ? "granted" : "denied")
          .put("serviceState", "not_applicable")
          .put("windowsDnsProtection", "not_applicable")
          .put("batteryOptimizationState", batteryOptimizationState())
          .put("blocker", granted ? "none" : "vpn_permission")
          .put("canProceed", granted);
      promise.resolve(JsonObjects.stringify(diag));
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void getStatus(@NonNull Promise promise) {
    try {
      final String[] output = new String[1];
      final int[] status = new int[1];
      final String error = nativeRuntimeStatus(output, status);
      if (!error.isEmpty()) {
        promise.reject(
            errorName(status[0], "STATUS_FAILED"), error);
        return;
      }
      // A null output becomes an empty object, so the merge below still works.
      final JSONObject snapshot =
          new JSONObject(output[0] == null ? "{}" : output[0]);

      // Reflect the VPN service state into the shared runtime snapshot.
      final boolean connecting = VpnState.isConnecting();
      final boolean vpnRunning = VpnState.isRunning();
      // Connecting overrides everything: e.g. native state connected with running true while the
      // VPN is connecting becomes state connecting with running false. Connected is set only when
      // both the VPN and the native runtime report running; otherwise the native values are kept.
      if (connecting) {
        snapshot.put("state", "connecting");
        snapshot.put("running", false);
      } else if (vpnRunning && snapshot.optBoolean("running")) {
        snapshot.put("state", "connected");
        snapshot.put("running", true);
      }

      // Identity and groups are exposed only for a connected, running snapshot, so the connecting
      // override above strips them.
      if (!"connected".equals(snapshot.optString("state"))
          || !snapshot.optBoolean("running")) {
        snapshot.remove("identity");
        snapshot.remove("groups");
      }
      // VPN service details are attached under the android key whatever the state.
      snapshot.put("android", VpnState.snapshot());
      promise.resolve(JsonObjects.stringify(snapshot));
    } catch (Throwable e) {
      promise.reject("STATUS_FAILED", e);
    }
  }

  @Override
  public void getLastError(@NonNull Promise promise) {
    try {
      final String[] output = new String[1];
      final int[] status = new int[1];
      final String error = nativeLastError(output, status);
      if (error.isEmpty()) {
        // A null message resolves as an empty string rather than null.
        promise.resolve(output[0] == null ? "" : output[0]);
      } else {
        promise.reject(errorName(status[0], "STATUS_FAILED"), error);
      }
    } catch (Throwable e) {
      promise.reject("STATUS_FAILED", e);
    }
  }

  @Override
  public void getTrafficStats(@NonNull Promise promise) {
    try {
      final String[] output = new String[1];
      final int[] status = new int[1];
      final String error = nativeTrafficSnapshot(output, status);
      if (error.isEmpty()) {
        final String stats = output[0] == null ? "{}" : output[0];
        // Each successful poll logs the raw stats JSON before resolving.
        RuntimeLog.info("ClashRsDns", stats);
        promise.resolve(stats);
      } else {
        promise.reject(errorName(status[0], "STATUS_FAILED"), error);
      }
    } catch (Throwable e) {
      promise.reject("STATUS_FAILED", e);
    }
  }

  @Override
  public void drainUserTraffic(@NonNull Promise promise) {
    resolveJson(promise, ClashRsModule::nativeDrainUserTraffic);
  }

  @Override
  public void getConnectivityStatus(@NonNull Promise promise) {
    resolveJson(promise, ClashRsModule::nativeConnectivityStatus);
  }

  @Override
  public void getPrivateDnsStatus(@NonNull Promise promise)
      throws JSONException {
    final JSONObject status = privateDnsStatus();
    promise.resolve(JsonObjects.stringify(status));
  }

  @Override
  public void startRuntime(@NonNull String configContent, @NonNull Promise promise) {
    try {
      final long[] handle = new long[1];
      final int[] status = new int[1];
      final String error = nativeStartRuntime(
          Utf8.encode(configContent),
          Utf8.encode(
              getReactApplicationContext().getFilesDir().getAbsolutePath()),
          handle,
          status);
      // A zero handle counts as failure even when the error is empty, and the rejection then
      // carries that empty message. For example, a native handle of -1L is sent as
      // 18446744073709551615, and parseHandle turns that text back into -1L.
      if (error.isEmpty() && handle[0] != 0) {
        // Runtime handles are unsigned 64-bit values.
        promise.resolve(Long.toUnsignedString(handle[0]));
      } else {
        promise.reject(errorName(status[0], "START_FAILED"), error);
      }
    } catch (Throwable e) {
      promise.reject("START_FAILED", e);
    }
  }

  @Override
  public void stopRuntime(@NonNull String runtimeId, @NonNull Promise promise) {
    try {
      // parseHandle rejects zero, negative and non-numeric IDs before any native call is made.
      final Long handle = parseHandle(runtimeId);
      if (handle == null) {
        promise.reject("INVALID_ARGUMENT", "invalid runtime handle");
        return;
      }
      final int[] status = new int[1];
      final String error =
          nativeStopRuntime(handle.longValue(), status);
      if (error.isEmpty()) {
        promise.resolve(true);
      } else {
        promise.reject(errorName(status[0], "STOP_FAILED"), error);
      }
    } catch (Throwable e) {
      promise.reject("STOP_FAILED", e);
    }
  }

  @Override
  public void reloadRuntime(
      @NonNull String runtimeId,
      @NonNull String configContent,
      @NonNull Promise promise) {
    try {
      // Same handle validation as stopRuntime.
      final Long handle = parseHandle(runtimeId);
      if (handle == null) {
        promise.reject("INVALID_ARGUMENT", "invalid runtime handle");
        return;
      }
      final int[] status = new int[1];
      final String error = nativeReloadRuntime(
          handle.longValue(), Utf8.encode(configContent), status);
      if (error.isEmpty()) {
        promise.resolve(true);
      } else {
        promise.reject(errorName(status[0], "RELOAD_FAILED"), error);
      }
    } catch (Throwable e) {
      promise.reject("RELOAD_FAILED", e);
    }
  }

  @Override
  public void isRuntimeRunning(@NonNull String runtimeId, @NonNull Promise promise) {
    try {
      // Same handle validation as stopRuntime.
      final Long handle = parseHandle(runtimeId);
      if (handle == null) {
        promise.reject("INVALID_ARGUMENT", "invalid runtime handle");
        return;
      }
      final int[] running = new int[1];
      final int[] status = new int[1];
      final String error = nativeIsRuntimeRunning(
          handle.longValue(), running, status);
      if (error.isEmpty()) {
        promise.resolve(running[0] != 0);
      } else {
        promise.reject(errorName(status[0], "STATUS_FAILED"), error);
      }
    } catch (Throwable e) {
      promise.reject("STATUS_FAILED", e);
    }
  }

  @Override
  public void getSessionBypassTargets(@NonNull Promise promise) {
    resolveJson(promise, ClashRsModule::nativeSessionBypassSnapshot);
  }

  @Override
  public void addSessionBypassTargets(
      @NonNull ReadableArray targets,
      @NonNull Promise promise) {
    try {
      // Targets are copied into a JSON array of strings and sent as UTF-8 JSON text; any exception
      // while reading the array or calling native code rejects as INVALID_ARGUMENT.
      final JSONArray input = new JSONArray();
      for (int index = 0; index < targets.size(); index++) {
        input.put(targets.getString(index));
      }
      final int[] applied = new int[1];
      final int[] status = new int[1];
      final String error = nativeAddSessionBypassTargets(
          Utf8.encode(JsonArrays.stringify(input)), applied, status);
      if (error.isEmpty()) {
        // Resolves true when the native side reports a non-zero applied value.
        promise.resolve(applied[0] != 0);
      } else {
        promise.reject(errorName(status[0], "INVALID_ARGUMENT"), error);
      }
    } catch (Throwable e) {
      promise.reject("INVALID_ARGUMENT", e);
    }
  }

  @Override
  public void clearSessionBypassTargets(@NonNull Promise promise) {
    try {
      final int[] cleared = new int[1];
      final int[] status = new int[1];
      final String error =
          nativeClearSessionBypassTargets(cleared, status);
      if (error.isEmpty()) {
        // Resolves true when the native side reports a non-zero cleared value.
        promise.resolve(cleared[0] != 0);
      } else {
        promise.reject(errorName(status[0], "INVALID_ARGUMENT"), error);
      }
    } catch (Throwable e) {
      promise.reject("INVALID_ARGUMENT", e);
    }
  }

  @Override
  public void sanitizeAclFile(
      @NonNull String mode,
      @NonNull String fileName,
      @NonNull Promise promise) {
    try {
      final String[] sanitized = new String[1];
      final int[] status = new int[1];
      final String error = nativeSanitizeAclFile(
          Utf8.encode(mode), Utf8.encode(fileName), sanitized, status);
      // Success needs both an empty error and a non-null output. An empty error with a null output
      // rejects with an empty message and INVALID_CONFIG, unless the status names a code.
      if (error.isEmpty() && sanitized[0] != null) {
        promise.resolve(sanitized[0]);
      } else {
        promise.reject(
            errorName(status[0], "INVALID_CONFIG"), error);
      }
    } catch (Throwable e) {
      promise.reject("INVALID_CONFIG", e);
    }
  }

  @Override
  public void aclUpdaterCommand(
      @NonNull String requestId,
      @NonNull String commandJson,
      @NonNull Promise promise) {
    // Adapters handed to AclCommandTask; every failure path rejects with ACL_UPDATE_FAILED.
    final Function1<Object, Unit> resolve = value -> {
      promise.resolve(value);
      return Unit.INSTANCE;
    };
    final Function1<Exception, Unit> fail = error -> {
      promise.reject("ACL_UPDATE_FAILED", error);
      return Unit.INSTANCE;
    };
    synchronized (aclWorker) {
      // Checked under the worker lock shared with invalidate. An empty ID is allowed and never
      // tracked, so it is neither prepared nor refused as a duplicate. A non-empty ID that is
      // still in the active set is refused, e.g. a second call with the same ID.
      if (aclWorker.invalidated
          || (!requestId.isEmpty() && !aclWorker.activeRequests.add(requestId))) {
        fail.invoke(new IllegalStateException(
            "Native module invalidated or duplicate request ID"));
        return;
      }
      try {
        // Native preparation happens before the task is queued, so the command never runs for an
        // unprepared non-empty ID.
        if (!requestId.isEmpty()) {
          aclWorker.prepare.invoke(requestId);
        }
        aclWorker.executor.execute(
            new AclCommandTask(resolve, aclWorker, commandJson, requestId, fail));
      } catch (Exception e) {
        // If preparing or queuing throws, the ID is forgotten natively and untracked so it can be
        // used again, and then the promise is rejected.
        if (!requestId.isEmpty()) {
          aclWorker.forget.invoke(requestId);
        }
        aclWorker.activeRequests.remove(requestId);
        fail.invoke(e);
      }
    }
  }

  public final void emitAclProgress(
      @NonNull String requestId,
      double downloaded,
      double total) {
    // The flag is read under the lock but the event is sent outside it, so emitting never holds
    // the worker lock. Progress after invalidation, or without a live React instance, is dropped.
    final boolean invalidated;
    synchronized (aclWorker) {
      invalidated = aclWorker.invalidated;
    }
    if (!invalidated
        && getReactApplicationContext().hasActiveReactInstance()) {
      final WritableMap payload = Arguments.createMap();
      payload.putString("requestId", requestId);
      payload.putDouble("downloaded", downloaded);
      payload.putDouble("total", total);
      getReactApplicationContext()
      .getJSModule(
          DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("ClashRsAclProgress", payload);
    }
  }

  @Override
  public void aclUpdaterCancel(@NonNull String requestId) {
    // Cancels on the native side only; the ID is neither removed from the active set nor forgotten
    // here.
    nativeAclCancel(requestId.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void compileVpnConfiguration(
      @NonNull String requestJson,
      @NonNull Promise promise) {
    try {
      final String[] compiled = new String[1];
      final int[] status = new int[1];
      final String error = nativeCompileVpnConfiguration(
          Utf8.encode(requestJson), compiled, status);
      // Success needs both an empty error and compiled output; the log records the same verdict
      // the promise receives.
      final boolean success = error.isEmpty() && compiled[0] != null;
      try {
        RuntimeLog.info("RuntimeData",
            LogMessages.compileResult(requestJson, success));
      } catch (Throwable ignored) {
        // Logging must never affect the compile result.
      }
      if (success) {
        promise.resolve(compiled[0]);
      } else {
        promise.reject(errorName(status[0], "INVALID_CONFIG"), error);
      }
    } catch (Throwable e) {
      promise.reject("INVALID_CONFIG", e);
    }
  }

  /**
   * Returns unknown when no PowerManager is available, exempt when the app ignores battery
   * optimizations, and optimized otherwise; prepare, the exemption request and its result all
   * report this value.
   */
  private String batteryOptimizationState() {
    final PowerManager powerManager =
        getReactApplicationContext().getSystemService(PowerManager.class);
    if (powerManager == null) {
      return "unknown";
    }
    if (powerManager.isIgnoringBatteryOptimizations(
        getReactApplicationContext().getPackageName())) {
      return "exempt";
    }
    return "optimized";
  }

  /**
   * Maps a native status code to its name, or to the fallback when the name is NONE or UNKNOWN;
   * e.g. with fallback STATUS_FAILED, a code named UNKNOWN yields STATUS_FAILED and any other name
   * is returned as given.
   */
  private String errorName(int code, String fallback) {
    final String name = nativeErrorCodeName(code);
    if (!"NONE".equals(name) && !"UNKNOWN".equals(name)) {
      return name;
    }
    return fallback;
  }

  /**
   * Tries each intent in order and returns true on the first one that resolves and starts without
   * throwing; unresolvable or throwing candidates are skipped, and false means none worked.
   */
  private boolean launchFirstResolvable(List<Intent> intents) {
    final ReactApplicationContext context = getReactApplicationContext();
    final Activity activity = context.getCurrentActivity();
    for (Intent candidate : intents) {
      // Copied so that adding the flag never changes the entries of the caller's list.
      final Intent intent = new Intent(candidate);
      if (activity == null) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      if (intent.resolveActivity(context.getPackageManager()) == null) {
        continue;
      }
      try {
        if (activity != null) {
          activity.startActivity(intent);
        } else {
          context.startActivity(intent);
        }
        return true;
      } catch (Throwable ignored) {
        // Fall through to the next candidate.
      }
    }
    return false;
  }

  private List<Intent> privateDnsSettingsIntents() {
    // Ordered from the most specific screen to the most general: the private DNS action, two
    // explicit settings-app activities, wireless settings, then the settings root.
    return Arrays.asList(
        new Intent("android.settings.PRIVATE_DNS_SETTINGS")
            .addCategory("android.intent.category.DEFAULT"),
        new Intent().setClassName(
            "com.android.settings",
            "com.android.settings.Settings$PrivateDnsSettingsActivity"),
        new Intent().setClassName(
            "com.android.settings",
            "com.android.settings.Settings$NetworkDashboardActivity"),
        new Intent("android.settings.WIRELESS_SETTINGS"),
        new Intent("android.settings.SETTINGS"));
  }

  private JSONObject privateDnsStatus() throws JSONException {
    // Private DNS settings exist from Android 9 (API 28), so older versions report not_applicable
    // and unreadable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return new JSONObject()
          .put("readable", false)
          .put("mode", "not_applicable")
          .put("specifier", "")
          .put("conflicts", false);
    }
    try {
      final ContentResolver resolver =
          getReactApplicationContext().getContentResolver();
      // Missing settings values come back as null and are turned into empty strings.
      String rawMode = Settings.Global.getString(resolver, "private_dns_mode");
      if (rawMode == null) {
        rawMode = "";
      }
      String specifier =
          Settings.Global.getString(resolver, "private_dns_specifier");
      if (specifier == null) {
        specifier = "";
      }
      final String mode;
      switch (rawMode) {
        case "off":
          mode = "off";
          break;
        case "hostname":
          mode = "hostname";
          break;
        case "opportunistic":
          mode = "opportunistic";
          break;
        default:
          // Unrecognized non-empty modes pass through unchanged; only an empty or missing mode
          // becomes unknown.
          mode = rawMode.isEmpty() ? "unknown" : rawMode;
          break;
      }
      // Only hostname mode is reported as a conflict; off, opportunistic and any other mode are
      // not.
      return new JSONObject()
          .put("readable", true)
          .put("mode", mode)
          .put("specifier", specifier)
          .put("conflicts", "hostname".equals(mode));
    } catch (Exception e) {
      // Any read failure is logged and reported as unreadable with mode unknown, so
      // getPrivateDnsStatus still resolves.
      RuntimeLog.warn("NetworkRuntime", "private DNS status unreadable", e);
      return new JSONObject()
          .put("readable", false)
          .put("mode", "unknown")
          .put("specifier", "")
          .put("conflicts", false);
    }
  }

  /** Parses an unsigned decimal runtime handle; zero and malformed input yield null. */
  private Long parseHandle(String value) {
    final long handle;
    try {
      // Unsigned parsing accepts values above Long.MAX_VALUE, e.g. 18446744073709551615 becomes
      // -1L, while a leading minus sign throws NumberFormatException and yields null.
      handle = Long.parseUnsignedLong(value);
    } catch (NumberFormatException e) {
      return null;
    }
    return handle == 0L ? null : handle;
  }

  private void performReload(
      String content,
      String primary,
      String tertiary,
      Function1<LifecycleResult, Unit> complete) {
    try {
      // A running VPN reloads through VpnState asynchronously: complete is invoked when the
      // returned future finishes, which may be after the lifecycle task has returned.
      if (VpnState.isRunning()) {
        Futures.whenComplete(
            VpnState.reload(
                getReactApplicationContext(), content, primary, tertiary),
            result -> {
              if (result.error == null) {
                complete.invoke(LifecycleSuccess.INSTANCE);
              } else {
                complete.invoke(
                    new LifecycleError(result.code, result.error, null));
              }
              return Unit.INSTANCE;
            });
        return;
      }
      // Otherwise the plain runtime reloads synchronously; primary and tertiary are unused on this
      // path.
      final int[] status = new int[1];
      final String error = nativeReload(Utf8.encode(content), status);
      if (error.isEmpty()) {
        complete.invoke(LifecycleSuccess.INSTANCE);
        return;
      }
      complete.invoke(new LifecycleError(
          errorName(status[0], "RELOAD_FAILED"), error, null));
    } catch (Throwable e) {
      // Synchronous failures on either path, including one thrown while starting the VPN reload,
      // become RELOAD_FAILED with the exception attached.
      complete.invoke(new LifecycleError("RELOAD_FAILED", e.getMessage(), e));
    }
  }

  private void performReloadVpn(
      String content,
      String primary,
      String tertiary,
      Function1<LifecycleResult, Unit> complete) {
    // Guards the VPN-only reload; without this check, performReload would fall through to
    // reloading the plain runtime.
    if (!VpnState.isRunning()) {
      complete.invoke(
          new LifecycleError("NOT_RUNNING", "VPN is not running", null));
      return;
    }
    performReload(content, primary, tertiary, complete);
  }

  /**
   * Shared by the snapshot getters: the native call fills output[0] with JSON text. A null output
   * resolves as an empty object, and a failure rejects with the mapped status code or
   * STATUS_FAILED.
   */
  private void resolveJson(
      Promise promise,
      Function2<String[], int[], String> nativeCall) {
    try {
      final String[] output = new String[1];
      final int[] status = new int[1];
      final String error = nativeCall.invoke(output, status);
      if (error.isEmpty()) {
        promise.resolve(output[0] == null ? "{}" : output[0]);
        return;
      }
      promise.reject(errorName(status[0], "STATUS_FAILED"), error);
    } catch (Throwable e) {
      promise.reject("STATUS_FAILED", e);
    }
  }

  private void settleLifecycle(Promise promise, LifecycleResult result) {
    // Success resolves true. An error with a cause rejects with that throwable; otherwise it
    // rejects with its message, with null becoming an empty string.
    if (LifecycleSuccess.INSTANCE.equals(result)) {
      promise.resolve(Boolean.TRUE);
      return;
    }
    if (result instanceof LifecycleError) {
      final LifecycleError error = (LifecycleError) result;
      if (error.cause != null) {
        promise.reject(error.code, error.cause);
        return;
      }
      promise.reject(error.code, error.message == null ? "" : error.message);
      return;
    }
    // Only the two result types above are handled; any other result throws here.
    throw new NoWhenBranchMatchedException();
  }

  /**
   * Runs a VPN lifecycle step on the serialized lifecycle queue and settles the
   * promise exactly once with its outcome.
   */
  private void submitLifecycle(
      Promise promise,
      String operation,
      Function1<Function1<LifecycleResult, Unit>, Unit> work) {
    // One flag per call. The first of work's completions, a thrown error or a rejected submission
    // settles the promise, and later ones are dropped; e.g. work that calls complete with success
    // and then throws still resolves true.
    final AtomicBoolean delivered = new AtomicBoolean(false);
    final Function1<LifecycleResult, Unit> deliver = result -> {
      deliverOnce(delivered, this, promise, result);
      return Unit.INSTANCE;
    };
    try {
      lifecycleRunner.executor.execute(() -> {
        try {
          work.invoke(deliver);
        } catch (Throwable error) {
          // The operation name doubles as the rejection code for errors thrown by the work.
          deliver.invoke(new LifecycleError(operation, error.getMessage(), error));
        }
      });
    } catch (RejectedExecutionException e) {
      // Once invalidate has shut the executor down, execute throws and the promise is rejected at
      // once on the caller's thread.
      deliverOnce(delivered, this, promise, new LifecycleError(
          operation, "VPN lifecycle runner is unavailable", null));
    }
  }

  public static final void deliverOnce(
      AtomicBoolean delivered,
      ClashRsModule module,
      Promise promise,
      LifecycleResult result) {
    // The compareAndSet lets exactly one caller settle the promise, even when completion arrives
    // on another thread, such as the future callback in performReload.
    if (!delivered.compareAndSet(false, true)) {
      return;
    }
    try {
      module.settleLifecycle(promise, result);
    } catch (Throwable ignored) {
      // The promise may already be settled or the bridge torn down.
    }
  }

  /**
   * Casting to the inferred unchecked T lets a checked exception escape without a throws clause.
   * The declared RuntimeException return lets callers write throw sneakyThrow(e), although the
   * method always throws.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    throw (T) thrown;
  }
}
