// Stand-in for React Native (the registry does not serve react-android): the React activity. It has the
// application's instance manager build the modules, hands its lifecycle, results and intents to them, and asks
// for runtime permissions on a module's behalf.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import support.PermissionAwareActivity;
import support.PermissionResultListener;

public abstract class ReactActivity extends AppCompatActivity implements PermissionAwareActivity {
    private PermissionResultListener permissionListener;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only builds the modules, whereas React Native's delegate also loads the JS bundle
        // and starts the main component.
        getReactInstanceManager().createReactContextInBackground();
        // The root view JS would render getMainComponentName() into.
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getReactInstanceManager().onNewIntent(this, intent);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionResultListener listener) {
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This stub calls the listener at once and drops it when it returns true, whereas React
        // Native's delegate defers the call to the next onResume.
        if (permissionListener != null && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }
}
