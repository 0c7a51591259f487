/*
 * Wraps one native library behind a single shared instance: each public call first makes sure the
 * library is loaded, then forwards to a static native method. Starting takes a JSON string and two
 * paths, each checked by a helper before loading. Version and last-error strings come back empty
 * instead of null. The signature check is skipped on debuggable builds; otherwise the process
 * exits if the check fails or throws.
 */
package com.elroro.proxyruntime.bg;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.elroro.proxyruntime.if7a2f3cbe185_2;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import v14a5097d2e81.vfd4ad28a4cac_2;

@Instrumented
public final class SsLocalNativeBridge {
  private static final String TAG = if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{});
  private static final String LIB_NAME = if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{});
  /**
   * Volatile so that a thread reading true through the unlocked check also sees that the load has
   * completed.
   */
  private static volatile boolean loaded = false;

  private SsLocalNativeBridge() {}

  /**
   * Double-checked locking keeps the common path lock-free, and the second check stops two threads
   * from both loading. Locking on this works because the class creates only INSTANCE. If
   * loadLibrary throws, the flag stays false and the next call retries.
   */
  private void ensureLibraryLoaded() {
    if (loaded) return;
    synchronized (this) {
      if (!loaded) {
        System.loadLibrary(LIB_NAME);
        loaded = true;
        LogInstrumentation.i(TAG, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
      }
    }
  }

  /**
   * The three arguments are checked before the library is loaded, so a rejected argument never
   * triggers the load; the native int result is returned unchanged.
   */
  public int startWithConfigJson(String inboundJson, String pluginsRoot, String shellAssetPath) {
    vfd4ad28a4cac_2.i18d95a12913f(inboundJson, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
    vfd4ad28a4cac_2.i18d95a12913f(pluginsRoot, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
    vfd4ad28a4cac_2.i18d95a12913f(shellAssetPath, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
    ensureLibraryLoaded();
    return nativeStartWithConfigJson(inboundJson, pluginsRoot, shellAssetPath);
  }

  public int stop() {
    ensureLibraryLoaded();
    return nativeStop();
  }

  public boolean isRunning() {
    ensureLibraryLoaded();
    return nativeIsRunning();
  }

  public String getVersion() {
    ensureLibraryLoaded();
    String version = nativeVersion();
    // Callers always get a non-null string; an empty result means the native side returned null.
    return version != null ? version : "";
  }

  public String getLastError() {
    ensureLibraryLoaded();
    String err = nativeLastError();
    return err != null ? err : "";
  }

  /**
   * Returns normally only when the build is debuggable or the native check passes; every other
   * outcome ends in System.exit.
   */
  public void verifySignature(Context context) {
    vfd4ad28a4cac_2.i18d95a12913f(context, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
    // Debuggable builds skip the signature check
    if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      return;
    }
    // Loading sits inside the try, so a library that fails to load also ends in a logged error and
    // exit.
    try {
      ensureLibraryLoaded();
      Context appContext = context.getApplicationContext();
      vfd4ad28a4cac_2.md71ac95536e0(appContext, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
      if (!nativeVerifySignature(appContext)) {
        LogInstrumentation.e(TAG, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
        System.exit(0);
        // Inside the try, so if exit returns, this exception is caught below, logged, and exit is
        // called again.
        throw new RuntimeException(if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
      }
    } catch (Throwable t) {
      LogInstrumentation.e(TAG, if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}), t);
      System.exit(0);
      throw new RuntimeException(if7a2f3cbe185_2.ibe78f30d8140(new byte[]{}, new byte[]{}));
    }
  }

  private static native String nativeVersion();
  private static native int nativeStartWithConfigJson(String inboundJson, String pluginsRoot, String shellAssetPath);
  private static native int nativeStop();
  private static native boolean nativeIsRunning();
  private static native String nativeLastError();
  private static native boolean nativeVerifySignature(Context context);

  /**
   * Declared after the string constants, so TAG and LIB_NAME are initialised before this instance
   * exists.
   */
  public static final SsLocalNativeBridge INSTANCE = new SsLocalNativeBridge();
}
