/*
 * Loads the dallezo native library when the class is initialized and exposes NAT type detection as
 * one static native call.
 */
package com.dallezo;

import java.util.Map;

public final class DalleZoNativeBridge {
  public static final DalleZoNativeBridge INSTANCE = new DalleZoNativeBridge();

  static {
    System.loadLibrary("dallezo");
  }

  private DalleZoNativeBridge() {}

  public static final native Map<String, Object> detectNatType(String server, String localAddr, int timeoutMs);
}
