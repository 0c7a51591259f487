/*
 * Lazily loads a native library and forwards engine control to its JNI functions, passing
 * configuration and bypass targets as JSON strings. Each forwarding method calls
 * ensureLibraryLoaded first, so callers need no setup step and any thread may make the first call.
 * checkIntegrity skips its work on debuggable builds. On other builds it asks the native code to
 * verify the app's signature and ends the process if verification fails or anything is thrown.
 */
package com.elroro.proxyruntime.bg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.elroro.proxyruntime.StringDecoder;

public final class ProxyNativeBridge {
  /**
   * Volatile so the unlocked fast-path read in ensureLibraryLoaded sees a load done by another
   * thread.
   */
  private static volatile boolean loaded = false;
  private static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});
  private static final String libraryName = StringDecoder.decode(new byte[]{}, new byte[]{});
  public static final ProxyNativeBridge INSTANCE = new ProxyNativeBridge();

  private ProxyNativeBridge() {
  }

  /**
   * Double-checked locking: the lock is taken only while not yet loaded, and the re-check inside
   * it keeps loadLibrary to one call. The flag is set only after loading succeeds, so a failed
   * load throws and the next call tries again.
   */
  private final void ensureLibraryLoaded() {
    if (loaded) {
      return;
    }
    synchronized (this) {
      if (!loaded) {
        System.loadLibrary(libraryName);
        loaded = true;
        Log.i(logTag, StringDecoder.decode(new byte[]{}, new byte[]{}));
      }
    }
  }

  public final void checkIntegrity(Context context) {
    // Debuggable builds return here without loading the library or verifying anything.
    boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    if (debuggable) {
      return;
    }
    try {
      ensureLibraryLoaded();
      Context appContext = context.getApplicationContext();
      boolean ok = nativeVerifySignature(appContext);
      if (!ok) {
        Log.e(logTag, StringDecoder.decode(new byte[]{}, new byte[]{}));
        System.exit(0);
        throw new RuntimeException(StringDecoder.decode(new byte[]{}, new byte[]{}));
      }
    } catch (Throwable e) {
      Log.e(logTag, StringDecoder.decode(new byte[]{}, new byte[]{}), e);
      System.exit(0);
      throw new RuntimeException(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
  }

  /**
   * The native int result is returned unchanged; its meaning is defined by the native side.
   */
  public final int startWithConfigJson(String configJson, String startOptionsJson, String bypassTargetsJson) {
    ensureLibraryLoaded();
    return nativeStartWithConfigJson(configJson, startOptionsJson, bypassTargetsJson);
  }

  public final int stop() {
    ensureLibraryLoaded();
    return nativeStop();
  }

  public final int replaceSessionBypassTargets(String oldTargetsJson, String newTargetsJson) {
    ensureLibraryLoaded();
    return nativeReplaceSessionBypassWithJson(oldTargetsJson, newTargetsJson);
  }

  public final String getLastError() {
    ensureLibraryLoaded();
    String value = nativeLastError();
    // A null from native code becomes an empty string, so callers never receive null; getVersion
    // does the same.
    return value == null ? "" : value;
  }

  public final boolean isRunning() {
    ensureLibraryLoaded();
    return nativeIsRunning();
  }

  public final String getVersion() {
    ensureLibraryLoaded();
    String value = nativeVersion();
    return value == null ? "" : value;
  }

  /**
   * These are bound by JNI only after the library loads; calling one earlier throws
   * UnsatisfiedLinkError, which is why every wrapper loads first.
   */
  private static final native boolean nativeVerifySignature(Context context);

  private static final native int nativeStartWithConfigJson(String configJson, String startOptionsJson, String bypassTargetsJson);

  private static final native int nativeStop();

  private static final native int nativeReplaceSessionBypassWithJson(String oldTargetsJson, String newTargetsJson);

  private static final native String nativeLastError();

  private static final native boolean nativeIsRunning();

  private static final native String nativeVersion();
}
