/*
 * Hosts the React Native activity with the font scale pinned to 1.0, and installs a boot splash
 * before the React view is created. attachBaseContext and applyOverrideConfiguration each replace
 * a non-1.0 fontScale with 1.0 on a copy of the configuration, so text ignores the user's font
 * size setting. onCreate sets up the splash only while BootSplashState.themeResId still holds -1.
 * It then calls the superclass with a null bundle and starts a daemon thread on the app's data
 * directory only when the shared check flag flips from false to true.
 */
package com.data.response.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.facebook.react.bridge.UiThreadUtil;
import com.velrezo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;

import t.ActivityHooks;
import t.ApkCheckState;
import t.BootLogger;
import t.BootSplashState;
import t.AppTask;
import t.ReactHostActivity;
import t.SplashExitAnimationListener;
import t.SplashInitTask;
import t.SplashPreDrawListener;
import t.SplashScreenController;
import t.SplashStatus;
import t.WindowHelper;

public final class MainActivity extends ReactHostActivity {
    @Override
    public final void attachBaseContext(Context context) {
        // Decodes an obfuscated string; the result is not used.
        byte[] bArr = {95, 1, 79, 122, 87, 70, 81};
        byte[] bytes = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
        int length = bArr.length;
        int length2 = bytes.length;
        for (int i = 0; i < length; i++) {
            bArr[i] = (byte) (bArr[i] ^ bytes[i % length2]);
        }
        new String(bArr, StandardCharsets.UTF_8);
        Configuration configuration = context.getResources().getConfiguration();
        // A copy is made only when fontScale differs from 1.0, so the configuration owned by the
        // resources is not written to. When the scale is already 1.0 the original is reused, and
        // the next line writes the value it already holds.
        Configuration unscaled = (configuration == null || configuration.fontScale == 1.0f) ? configuration : new Configuration(configuration);
        if (unscaled != null) {
            unscaled.fontScale = 1.0f;
            // The activity's resources then come from this derived context. A null configuration
            // skips this step, and the original context is attached unchanged.
            context = context.createConfigurationContext(unscaled);
        }
        super.attachBaseContext(context);
    }

    @Override
    public final void applyOverrideConfiguration(Configuration configuration) {
        if (configuration != null && configuration.fontScale != 1.0f) {
            Configuration unscaled = new Configuration(configuration);
            unscaled.fontScale = 1.0f;
            configuration = unscaled;
        }
        // Later override configurations are unscaled the same way, so an override cannot bring
        // back a scale such as 1.3.
        super.applyOverrideConfiguration(configuration);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // Decodes an obfuscated string; the result is not used.
        byte[] bArr = {95, 1, 79, 123, 89, 91, 82, 12, 85};
        byte[] bytes = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
        int length = bArr.length;
        int length2 = bytes.length;
        for (int i = 0; i < length; i++) {
            bArr[i] = (byte) (bArr[i] ^ bytes[i % length2]);
        }
        new String(bArr, StandardCharsets.UTF_8);
        super.onConfigurationChanged(configuration);
        // The hooks run after the superclass has applied the new configuration.
        ActivityHooks.onActivityConfigurationChanged(this, configuration);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        ActivityHooks.onActivityCreate(this);
        int theme = R.style.BootTheme;
        // -1 means the splash is not set up. Any other value means setup already ran in this
        // process, so it is skipped and only a log line is written.
        if (BootSplashState.themeResId != -1) {
            BootLogger.log("ReactNative", "RNBootSplash: Ignored initialization, module is already initialized.");
        } else {
            BootSplashState.themeResId = R.style.BootTheme;
            TypedValue typedValue = new TypedValue();
            // theme starts as BootTheme. The assignment inside the condition replaces it with the
            // resolved resource id only when the attribute resolves to a nonzero id, and only in
            // that case is setTheme called.
            if (getTheme().resolveAttribute(2130969603, typedValue, true) && (theme = typedValue.resourceId) != 0) {
                setTheme(theme);
            }
            View content = findViewById(android.R.id.content);
            // The status is set before the pre-draw listener is added, so the listener sees
            // INITIALIZING on the first draw.
            BootSplashState.splashStatus = SplashStatus.INITIALIZING;
            content.getViewTreeObserver().addOnPreDrawListener(new SplashPreDrawListener(2, content));
            // getSplashScreen exists only from API 31 (S), so older devices rely on the pre-draw
            // listener alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSplashScreen().setOnExitAnimationListener(new SplashExitAnimationListener(this));
            }
            BootSplashState.controller = new SplashScreenController(this, R.style.BootTheme, false);
            UiThreadUtil.runOnUiThread(new SplashInitTask(10));
        }
        // The superclass receives no saved state, so a recreated activity restores nothing from
        // the previous instance's bundle.
        super.onCreate(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowHelper.setupWindow(getWindow());
        }
        Context applicationContext = getApplicationContext();
        // compareAndSet lets exactly one caller win the false-to-true change, so repeated onCreate
        // calls start no second thread while the flag stays true.
        if (ApkCheckState.checkStarted.compareAndSet(false, true)) {
            File dataDir = applicationContext.getDataDir();
            Thread thread = new Thread(new AppTask(7, dataDir), "ApkPathCheckerThread");
            // As a daemon, the thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
