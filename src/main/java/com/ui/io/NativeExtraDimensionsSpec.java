/*
 * Base React Native module that reports NAME as its module name and answers getConstants by
 * returning whatever the subclass builds in getTypedExportedConstants.
 */
package com.ui.io;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Map;

import t.ConstantsExport;

public abstract class NativeExtraDimensionsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ExtraDimensions";
  public NativeExtraDimensionsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }


  /**
   * Each subclass supplies the constants map here; getConstants is final, so this is the only
   * place to change them.
   */
  public abstract Map<String, Object> getTypedExportedConstants();

  @ConstantsExport
  @Override
  public final Map<String, Object> getConstants() {
    return getTypedExportedConstants();
  }

  @Override
  public String getName() {
    return NAME;
  }

}
