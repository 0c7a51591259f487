/*
 * Declares the JavaScript-facing contract of a battery and power native module for the React
 * Native bridge, implemented by subclasses. Queries and one-shot actions such as reading battery
 * info, setting brightness or opening system settings answer through a Promise. The start and stop
 * monitoring calls return nothing and pair up to switch ongoing updates on and off. addListener
 * and removeListeners are the hooks a JavaScript event emitter calls as it subscribes and
 * unsubscribes. getName returns a name decoded once at class load.
 */
package com.pelnotia.headers;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import support.ConstantsExport;

public abstract class NativeBatterySettingsSpec extends ReactContextBaseJavaModule implements TurboModule {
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

    public NativeBatterySettingsSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ConstantsExport
    @ReactMethod
    public abstract void acquireWakeLock(Promise promise);

    @ConstantsExport
    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    @ConstantsExport
    public abstract void getBatteryInfo(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void getBrightness(Promise promise);

    @ConstantsExport
    @ReactMethod
    public abstract void getPowerManagerInfo(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void isBatteryOptimizationEnabled(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void isLowPowerMode(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void openBatteryOptimizationSettings(Promise promise);

    @ConstantsExport
    @ReactMethod
    public abstract void openPowerManagerSettings(Promise promise);

    @ReactMethod
    @ConstantsExport
    public abstract void releaseWakeLock(Promise promise);

    @ConstantsExport
    @ReactMethod
    public abstract void removeListeners(double count);

    @ReactMethod
    @ConstantsExport
    public abstract void setBrightness(double brightness, Promise promise);

    @ConstantsExport
    @ReactMethod
    public abstract void startBatteryMonitoring();

    @ConstantsExport
    @ReactMethod
    public abstract void startLowPowerModeMonitoring();

    @ReactMethod
    @ConstantsExport
    public abstract void stopBatteryMonitoring();

    @ConstantsExport
    @ReactMethod
    public abstract void stopLowPowerModeMonitoring();

    @Override
    public String getName() {
        // React Native resolves the module by this name, so it has to match what the JavaScript
        // side requests.
        return NAME;
    }
}
