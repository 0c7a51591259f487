/*
 * Loads the curlfetch native library on class initialization and offers its request and cancel
 * calls through the single INSTANCE.
 */
package com.elnonix.curlfetch;

public final class CurlFetchNativeBridge {
  public static final CurlFetchNativeBridge INSTANCE = new CurlFetchNativeBridge();

  static {
    System.loadLibrary("curlfetch");
  }

  private CurlFetchNativeBridge() {
  }

  public final native String performRequest(String requestJson);

  public final native void cancelRequest(String requestId);
}
