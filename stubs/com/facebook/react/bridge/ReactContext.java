// Stand-in for React Native (the registry does not serve react-android): the Context of the modules, with the current Activity, the
// lifecycle and activity-event listeners, and the JS modules, whose calls it records.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    /** What JS modules were given: {module, method, arguments...} per call. */
    private final List<Object[]> jsCalls = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean resumed;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean hasCurrentActivity() {
        return getCurrentActivity() != null;
    }

    /**
     * Always true in this stub, whereas React Native gives false when no React instance is running
     * or it has been destroyed.
     */
    public boolean hasActiveReactInstance() {
        return true;
    }

    public boolean hasActiveCatalystInstance() {
        return true;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
        if (resumed) {
            listener.onHostResume();
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityListeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        resumed = true;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        resumed = false;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        resumed = false;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
        currentActivity = new WeakReference<>(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = new WeakReference<>(activity);
        for (ActivityEventListener listener : activityListeners) {
            listener.onNewIntent(intent);
        }
    }

    /**
     * Unlike React Native, whose proxy sends each call to JS, this stub only records the call in
     * jsCalls and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            List<Object> call = new ArrayList<>();
            call.add(jsInterface.getSimpleName());
            call.add(method.getName());
            if (args != null) {
                call.addAll(java.util.Arrays.asList(args));
            }
            jsCalls.add(call.toArray());
            return null;
        });
    }

    /**
     * React Native sends the event to JS through RCTDeviceEventEmitter.emit; this stub only
     * records it in jsCalls, in the same shape.
     */
    public void emitDeviceEvent(String eventName, Object data) {
        jsCalls.add(new Object[]{"RCTDeviceEventEmitter", "emit", eventName, data});
    }

    /** The calls JS modules received, oldest first. */
    public List<Object[]> getJSCalls() {
        return new ArrayList<>(jsCalls);
    }

    /** Starts an activity for a result from the current Activity, whose result reaches the activity-event listeners. */
    public boolean startActivityForResult(Intent intent, int code, android.os.Bundle bundle) {
        getCurrentActivity().startActivityForResult(intent, code, bundle);
        return true;
    }

    public void runOnUiQueueThread(Runnable runnable) {
        UiThreadUtil.runOnUiThread(runnable);
    }
}
