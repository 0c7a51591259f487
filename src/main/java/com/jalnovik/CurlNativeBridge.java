/*
 * Exposes two JNI functions from the native library through one shared instance, with requests
 * passed as JSON strings.
 */
package com.jalnovik;

public final class CurlNativeBridge {
  static {
    System.loadLibrary("jalnovik");
  }

  public static final CurlNativeBridge INSTANCE = new CurlNativeBridge();

  private CurlNativeBridge() {
  }

  public final native String performRequest(String requestJson);

  public final native void cancelRequest(String requestId);
}
