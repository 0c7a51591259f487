/*
 * Declares the JavaScript-facing contract of a geo-data native module for the React Native bridge:
 * four asynchronous operations on named datasets that subclasses implement, plus the module name
 * exported to JavaScript. The name is decoded once when the class loads, and getName returns it
 * unchanged.
 */
package com.ixtafen.geo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import support.ConstantsExport;

public abstract class NativeGeoDataSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME;

    static {
        // XOR-decodes the module name with a repeating key
        byte[] data = {};
        byte[] key = {};
        int length = data.length;
        int keyLength = key.length;
        int index = 0;
        int keyIndex = 0;
        while (index < length) {
            // The key index wraps to zero so the key repeats across data longer than itself.
            if (keyIndex >= keyLength) {
                keyIndex = 0;
            }
            data[index] ^= key[keyIndex];
            index++;
            keyIndex++;
        }
        Charset charset = StandardCharsets.UTF_8;
        NAME = new String(data, charset);
    }

    public NativeGeoDataSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ConstantsExport
    @ReactMethod
    public abstract void getGeoDataInfo(String dataset, Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void getGeoDataStagingDir(String dataset, Promise promise);

    @ConstantsExport
    @ReactMethod
    public abstract void installGeoDataUpdate(String dataset, String version, String filePath, Promise promise);

    @ConstantsExport
    @ReactMethod
    public abstract void refreshGeoData(String dataset, boolean force, Promise promise);

    /**
     * React Native looks the module up by this name, so it has to match the name the JavaScript
     * side requests.
     */
    @Override
    public String getName() {
        return NAME;
    }
}
