/*
 * Exposes battery, power-saver, screen-brightness, keep-screen-on and vendor power-settings
 * features to React Native, with every call answering through a Promise. One-shot reads pull the
 * current state from system services, the sticky broadcast or settings, and parseBatteryIntent
 * shapes a battery intent into a map. Two broadcast receivers are held in fields between their
 * start and stop calls, and invalidate tears both down when the module is disposed. Work on the
 * activity's window is posted to the UI thread, where the promise is settled. The vendor settings
 * calls share one manufacturer-to-component lookup.
 */
package com.pelnotia.headers.bridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.pelnotia.headers.NativeBatterySettingsSpec;

import java.util.Locale;

import support.PowerSaveReceiver;
import support.BrightnessConverter;
import support.ModuleCompanion;
import support.WakeLockTask;
import support.StringDecoder;
import support.ReactModuleAnnotation;
import support.BatteryReceiver;

/**
 * Battery and power management module for Android.
 * Provides battery info, low power mode detection, screen brightness control, wake lock management,
 * and power manager settings access for OEM optimization.
 */
@ReactModuleAnnotation(name = "BatterySettings")
public final class BatterySettingsModule extends NativeBatterySettingsSpec {
    public static final String NAME = StringDecoder.decode(new byte[] {  }, new byte[] {  });

    private static final String EVENT_BATTERY_CHANGE = StringDecoder.decode(new byte[] {  }, new byte[] {  });

    private static final String EVENT_LOW_POWER_MODE_CHANGE = StringDecoder.decode(new byte[] {  }, new byte[] {  });

    public static final ModuleCompanion Companion = new ModuleCompanion();
    /**
     * Non-null exactly while a battery receiver is registered, so the start and stop methods can
     * tell whether there is anything to do.
     */
    private BroadcastReceiver batteryReceiver;

    /**
     * Same registered-or-null rule as batteryReceiver, for the power-saver receiver.
     */
    private BroadcastReceiver powerSaveReceiver;

    public BatterySettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * React Native registers the module under the name returned here, so changing NAME changes how
     * JavaScript finds it.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    @ReactMethod
    public void getBatteryInfo(Promise promise) {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            // Registering a null receiver registers nothing and only returns the filter's current
            // sticky broadcast, or null if there is none, so no unregister is needed here.
            // parseBatteryIntent handles the null case.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(StringDecoder.decode(new byte[] {  }, new byte[] {  })));
            WritableMap map = parseBatteryIntent(batteryIntent);
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }

    @Override
    @ReactMethod
    public void startBatteryMonitoring() {
        // Repeated start calls are no-ops, so at most one battery receiver is registered at a time
        // and none leaks.
        if (this.batteryReceiver != null) {
            return;
        }
        this.batteryReceiver = new BatteryReceiver(this);
        ReactApplicationContext context = getReactApplicationContext();
        context.registerReceiver(this.batteryReceiver, new IntentFilter(StringDecoder.decode(new byte[] {  }, new byte[] {  })));
    }

    @Override
    @ReactMethod
    public void stopBatteryMonitoring() {
        BroadcastReceiver receiver = this.batteryReceiver;
        if (receiver == null) {
            return;
        }
        // An unregister failure is ignored so that the field is still cleared below, which lets a
        // later start register a fresh receiver.
        try {
            getReactApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        this.batteryReceiver = null;
    }

    @Override
    public void invalidate() {
        // Both receivers are unregistered before the base class tears down, so no broadcast
        // reaches a disposed module.
        stopBatteryMonitoring();
        stopLowPowerModeMonitoring();
        super.invalidate();
    }

    @Override
    @ReactMethod
    public void isLowPowerMode(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            // A missing PowerManager is reported as power saving being off rather than as an
            // error.
            if (powerManager == null) {
                promise.resolve(false);
                return;
            }
            promise.resolve(powerManager.isPowerSaveMode());
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }

    @Override
    @ReactMethod
    public void startLowPowerModeMonitoring() {
        // Same guard as startBatteryMonitoring: a second start keeps the existing receiver.
        if (this.powerSaveReceiver != null) {
            return;
        }
        this.powerSaveReceiver = new PowerSaveReceiver(this);
        ReactApplicationContext context = getReactApplicationContext();
        context.registerReceiver(this.powerSaveReceiver, new IntentFilter(StringDecoder.decode(new byte[] {  }, new byte[] {  })));
    }

    @Override
    @ReactMethod
    public void stopLowPowerModeMonitoring() {
        BroadcastReceiver receiver = this.powerSaveReceiver;
        if (receiver == null) {
            return;
        }
        // Failures are swallowed for the same reason as in stopBatteryMonitoring, so the field
        // always ends up null.
        try {
            getReactApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        this.powerSaveReceiver = null;
    }

    /**
     * Left empty: this module keeps no listener count, and events depend only on the start and
     * stop monitoring calls.
     */
    @Override
    @ReactMethod
    public void addListener(String eventName) {
    }

    @Override
    @ReactMethod
    public void removeListeners(double count) {
    }

    @Override
    @ReactMethod
    public void getBrightness(Promise promise) {
        try {
            // The brightness value comes from the window override when one is set, and from the
            // system setting otherwise, including when there is no current activity.
            Activity activity = getCurrentActivity();
            WritableMap map = Arguments.createMap();
            if (activity != null) {
                float windowBrightness = activity.getWindow().getAttributes().screenBrightness;
                // A negative window brightness means the window sets no override and follows the
                // system level, so only values of zero or more are read from the window.
                if (windowBrightness >= 0) {
                    map.putDouble(StringDecoder.decode(new byte[] {  }, new byte[] {  }), BrightnessConverter.convert(windowBrightness));
                } else {
                    // The system setting is read with 128 as the fallback when it is absent.
                    int rawBrightness = Settings.System.getInt(getReactApplicationContext().getContentResolver(), StringDecoder.decode(new byte[] {  }, new byte[] {  }), 128);
                    // Scales the raw 0–255 setting to 0–1 before conversion, matching the window's
                    // range. For example, the fallback 128 becomes 128/255 ≈ 0.502.
                    double normalized = (double)rawBrightness / 255;
                    map.putDouble(StringDecoder.decode(new byte[] {  }, new byte[] {  }), BrightnessConverter.convert(normalized));
                }
            } else {
                int rawBrightness = Settings.System.getInt(getReactApplicationContext().getContentResolver(), StringDecoder.decode(new byte[] {  }, new byte[] {  }), 128);
                double normalized = (double)rawBrightness / 255;
                map.putDouble(StringDecoder.decode(new byte[] {  }, new byte[] {  }), BrightnessConverter.convert(normalized));
            }
            // If the mode setting cannot be read, manual is assumed, so the automatic flag comes
            // out false.
            int brightnessMode = Settings.System.getInt(getReactApplicationContext().getContentResolver(), StringDecoder.decode(new byte[] {  }, new byte[] {  }), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            boolean isAutomatic = brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            map.putBoolean(StringDecoder.decode(new byte[] {  }, new byte[] {  }), isAutomatic);
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }

    @Override
    @ReactMethod
    public void setBrightness(double brightness, Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            // Without an activity there is no window to change, so the call is rejected instead of
            // touching system settings.
            if (activity == null) {
                promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }));
                return;
            }
            // Clamps the request to the window's 0–1 range. For example, 1.4 becomes 1.0 and −0.2
            // becomes 0.0. Only this window's brightness changes, not the system setting.
            float clamped = (float)brightness < 0.0f ? 0.0f : (float)brightness > 1.0f ? 1.0f : (float)brightness;
            // Window attributes are changed on the UI thread, so the promise resolves only after
            // setAttributes has run there.
            activity.runOnUiThread(() -> {
    try {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = clamped;
        activity.getWindow().setAttributes(params);
        promise.resolve(null);
    } catch (Exception e) {
        promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
    }
});
        } catch (Exception e) {
            // Catches failures that happen before the work is posted, such as getting the
            // activity; errors raised inside the posted block are handled by its own catch.
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }

    @Override
    @ReactMethod
    public void acquireWakeLock(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            // Keeping the screen on is a window flag, so a current activity is required.
            if (activity == null) {
                promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }));
                return;
            }
            // The window work runs on the UI thread through WakeLockTask, which is given 1 here
            // and 0 in releaseWakeLock. The promise is settled by the static entry points further
            // down, not by this method.
            activity.runOnUiThread(new WakeLockTask(activity, promise, 1));
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }

    @Override
    @ReactMethod
    public void releaseWakeLock(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }));
                return;
            }
            activity.runOnUiThread(new WakeLockTask(activity, promise, 0));
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }

    @Override
    @ReactMethod
    public void isBatteryOptimizationEnabled(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            if (powerManager == null) {
                promise.resolve(false);
                return;
            }
            // The answer is inverted: true means the system does not exempt this package from
            // battery optimization.
            boolean systemIgnoresOptimizations = powerManager.isIgnoringBatteryOptimizations(getReactApplicationContext().getPackageName());
            promise.resolve(!systemIgnoresOptimizations);
        } catch (Exception e) {
            // Errors are reported as false rather than rejecting, the same answer given when there
            // is no PowerManager.
            promise.resolve(false);
        }
    }

    @Override
    @ReactMethod
    public void openBatteryOptimizationSettings(Promise promise) {
        try {
            // Builds an intent aimed at this app's package by appending the package name to the
            // URI prefix. The new-task flag is required because the activity is started from the
            // application context, not from an activity.
            Intent intent = new Intent(StringDecoder.decode(new byte[] {  }, new byte[] {  }));
            intent.setData(Uri.parse(StringDecoder.decode(new byte[] {  }, new byte[] {  }) + getReactApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), e.getMessage(), e);
        }
    }

    @Override
    @ReactMethod
    public void getPowerManagerInfo(Promise promise) {
        try {
            // Root-locale lowercasing keeps the lookup key independent of the device language,
            // because some locales change the case mapping of letters such as "i".
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            String activityName = getPowerManagerActivity(manufacturer);
            // An unknown manufacturer resolves to null rather than rejecting. Unlike
            // openPowerManagerSettings, the component is not checked for being installed here.
            if (activityName == null) {
                promise.resolve(null);
                return;
            }
            WritableMap map = Arguments.createMap();
            map.putString(StringDecoder.decode(new byte[] {  }, new byte[] {  }), manufacturer);
            map.putString(StringDecoder.decode(new byte[] {  }, new byte[] {  }), activityName);
            promise.resolve(map);
        } catch (Exception e) {
            // Any error is also reported as null, so callers get the same answer as for an unknown
            // manufacturer.
            promise.resolve(null);
        }
    }

    @Override
    @ReactMethod
    public void openPowerManagerSettings(Promise promise) {
        try {
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            String activityName = getPowerManagerActivity(manufacturer);
            if (activityName == null) {
                promise.resolve(null);
                return;
            }
            Intent intent = new Intent();
            // The component string is split at its slash into a package name and a class name.
            intent.setComponent(ComponentName.unflattenFromString(activityName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = getReactApplicationContext().getPackageManager();
            // The target is checked before starting it, so a vendor screen missing from this
            // device resolves null instead of throwing when the activity is started.
            ResolveInfo resolveInfo = resolveActivityCompat(pm, intent, 0);
            if (resolveInfo == null) {
                promise.resolve(null);
                return;
            }
            // The promise resolves null in every non-error path, so the caller is not told whether
            // a screen was actually opened.
            getReactApplicationContext().startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), e.getMessage(), e);
        }
    }

    private final ResolveInfo resolveActivityCompat(PackageManager pm, Intent intent, int flags) {
        // From API 33 the flags are passed through the ResolveInfoFlags wrapper; older releases
        // only have the int overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags));
        }
        return pm.resolveActivity(intent, flags);
    }

    // Maps a lower-case manufacturer name to its power manager activity component, or null if unknown
    private final String getPowerManagerActivity(String manufacturer) {
        // The hash picks a candidate case and equals confirms the exact name, so a different name
        // with the same hash returns null. Every case either returns its own component or breaks
        // to the shared return below.
        switch (manufacturer.hashCode()) {
            case -1320380160:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case -1206476313:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case -1106355917:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case -759499589:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case 3003984:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case 3318203:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                // Breaks out of the switch to the component shared with another case.
                break;
            case 3418016:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case 3620012:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case 102849400:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                break;
            case 103777484:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            case 1864941562:
                if (!manufacturer.equals(StringDecoder.decode(new byte[] {  }, new byte[] {  }))) {
                    return null;
                }
                return StringDecoder.decode(new byte[] {  }, new byte[] {  });
            default:
                return null;
        }
        // Two manufacturers share this component
        return StringDecoder.decode(new byte[] {  }, new byte[] {  });
    }

    /**
     * Always returns the same four keys in every branch, so JavaScript can read them without
     * checking whether they exist. The level is null when unknown.
     */
    public final WritableMap parseBatteryIntent(Intent intent) {
        WritableMap map = Arguments.createMap();
        // A null intent, meaning no sticky broadcast, gets the same defaults as a missing battery.
        if (intent == null) {
            map.putBoolean(StringDecoder.decode(new byte[] {  }, new byte[] {  }), false);
            map.putNull(StringDecoder.decode(new byte[] {  }, new byte[] {  }));
            map.putBoolean(StringDecoder.decode(new byte[] {  }, new byte[] {  }), false);
            map.putString(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }));
            return map;
        }
        boolean present = intent.getBooleanExtra(StringDecoder.decode(new byte[] {  }, new byte[] {  }), false);
        map.putBoolean(StringDecoder.decode(new byte[] {  }, new byte[] {  }), present);
        // Without a battery, the level, charging and source values are set to fixed defaults
        // instead of being read from extras.
        if (!present) {
            map.putNull(StringDecoder.decode(new byte[] {  }, new byte[] {  }));
            map.putBoolean(StringDecoder.decode(new byte[] {  }, new byte[] {  }), false);
            map.putString(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }));
            return map;
        }
        int level = intent.getIntExtra(StringDecoder.decode(new byte[] {  }, new byte[] {  }), -1);
        int scale = intent.getIntExtra(StringDecoder.decode(new byte[] {  }, new byte[] {  }), -1);
        // Both extras default to −1, so a missing level or a non-positive scale yields a null
        // level rather than a division by zero.
        if (level >= 0 && scale > 0) {
            // Converts to a rounded percentage. For example, level 37 with scale 50 gives 74.
            // Level 1 with scale 3 gives 33.33, which rounds to 33.
            float pct = (float)level / (float)scale * 100;
            int rounded = Math.round(pct);
            map.putInt(StringDecoder.decode(new byte[] {  }, new byte[] {  }), rounded);
        } else {
            map.putNull(StringDecoder.decode(new byte[] {  }, new byte[] {  }));
        }
        int status = intent.getIntExtra(StringDecoder.decode(new byte[] {  }, new byte[] {  }), -1);
        // A full battery also counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        map.putBoolean(StringDecoder.decode(new byte[] {  }, new byte[] {  }), isCharging);
        int plugged = intent.getIntExtra(StringDecoder.decode(new byte[] {  }, new byte[] {  }), 0);
        // When the device is not charging, the plug extra is ignored and the first label is used.
        // Otherwise AC, USB and wireless each get their own label, and any other plug value falls
        // through to the last one.
        String source = !isCharging ? StringDecoder.decode(new byte[] {  }, new byte[] {  }) : plugged == BatteryManager.BATTERY_PLUGGED_AC ? StringDecoder.decode(new byte[] {  }, new byte[] {  }) : plugged == BatteryManager.BATTERY_PLUGGED_USB ? StringDecoder.decode(new byte[] {  }, new byte[] {  }) : plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? StringDecoder.decode(new byte[] {  }, new byte[] {  }) : StringDecoder.decode(new byte[] {  }, new byte[] {  });
        map.putString(StringDecoder.decode(new byte[] {  }, new byte[] {  }), source);
        return map;
    }

    // Entry points run by WakeLockTask on the UI thread
    public static void releaseWakeLockOnUiThread(Activity activity, Promise promise) {
        releaseWakeLockNow(activity, promise);
    }

    public static void acquireWakeLockOnUiThread(Activity activity, Promise promise) {
        acquireWakeLockNow(activity, promise);
    }

    private static void acquireWakeLockNow(Activity activity, Promise promise) {
        try {
            // Only this window's keep-screen-on flag is set, and it stops having an effect when
            // the window is no longer shown. No PowerManager lock is taken.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }

    private static void releaseWakeLockNow(Activity activity, Promise promise) {
        try {
            // Clearing a flag that was never set still resolves, so release succeeds even without
            // an earlier acquire.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(StringDecoder.decode(new byte[] {  }, new byte[] {  }), StringDecoder.decode(new byte[] {  }, new byte[] {  }) + e.getMessage(), e);
        }
    }
}
