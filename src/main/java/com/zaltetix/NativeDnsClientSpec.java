/*
 * Declares the DnsClient module with one JavaScript method, queryIP. It takes a domain and a
 * server as strings and delivers its answer, or an error, through the Promise.
 */
package com.zaltetix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import annotations.Keep;

public abstract class NativeDnsClientSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DnsClient";

  public NativeDnsClientSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Keep
  @ReactMethod
  public abstract void queryIP(String domain, String server, Promise promise);
}
