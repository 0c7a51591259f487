// Stand-in for React Native (the registry does not serve react-android). The host of the modules: it builds
// them from the packages as React Native does, passes the activity's lifecycle on, and, in the JS app's place,
// calls a @ReactMethod by module class name and method name with JSON arguments.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final List<NativeModule> modules = new ArrayList<>();
    private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();
    private ReactApplicationContext reactContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Builds the context and every package's modules and view managers, once. */
    public synchronized void createReactContextInBackground() {
        // This runs on the calling thread and ignores repeat calls, whereas React Native builds
        // the context on a background thread and asserts it is started only once.
        if (reactContext != null) {
            return;
        }
        reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        for (NativeModule module : modules) {
            // In React Native this callback feeds the module's own EventEmitter in JS. Here the
            // first argument names a global device event and the second is its payload.
            if (module instanceof TurboModule && module instanceof BaseJavaModule) {
                // The app runs the new architecture: a TurboModule's typed events reach JS as its emitter's events.
                ((BaseJavaModule) module).setEventEmitterCallback(new CxxCallbackImpl(args -> reactContext.emitDeviceEvent((String) args[0], args[1])));
            }
            module.initialize();
        }
    }

    public synchronized ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    public synchronized List<NativeModule> getModules() {
        return new ArrayList<>(modules);
    }

    public synchronized List<ViewManager<?, ?>> getViewManagers() {
        return new ArrayList<>(viewManagers);
    }

    /** The module whose class has this simple name, or whose JS name this is. */
    public synchronized NativeModule getModule(String name) {
        for (NativeModule module : modules) {
            if (module.getClass().getSimpleName().equals(name)) {
                return module;
            }
        }
        for (NativeModule module : modules) {
            if (name.equals(module.getName())) {
                return module;
            }
        }
        return null;
    }

    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onHostPause() {
        reactContext.onHostPause();
    }

    public void onHostDestroy() {
        reactContext.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        reactContext.onNewIntent(activity, intent);
    }

    /**
     * Calls a module's @ReactMethod as JS would: jsonArgs is a JSON array of the arguments before the
     * Promise or Callbacks. The answer comes in the returned Call, at once or later from another thread.
     */
    public Call call(String moduleName, String methodName, String jsonArgs) throws JSONException {
        // React Native's ReactInstanceManager has no such method, since JS reaches modules through
        // the bridge or the TurboModule system.
        NativeModule module = getModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No module " + moduleName);
        }
        JSONArray args = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        if (methodName.equals("getConstants") && module instanceof BaseJavaModule) {
            // JS reads a module's constants as its fields, taken once when it loads.
            Call call = new Call(reactContext.getJSCalls().size());
            call.resolve(((BaseJavaModule) module).getConstants());
            return call;
        }
        // This takes the first @ReactMethod of this name whose count of non-Promise, non-Callback
        // parameters matches, such as save(ReadableMap, Promise) for a one-element array. React
        // Native instead refuses overloaded @ReactMethod names.
        Method method = findMethod(module.getClass(), methodName, args.length());
        Call call = new Call(reactContext.getJSCalls().size());
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        boolean answers = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = call;
                answers = true;
            } else if (types[i] == Callback.class) {
                // The first Callback, when no Promise comes before it, resolves the Call, and any
                // other Callback rejects it. React Native gives callbacks no success or error
                // roles and throws when one is invoked twice, whereas here later invocations are
                // ignored once the Call is settled.
                final boolean first = !answers;
                values[i] = (Callback) callbackArgs -> {
                    if (first) {
                        call.resolve(callbackArgs.length == 1 ? callbackArgs[0] : JavaOnlyArray.from(java.util.Arrays.asList(callbackArgs)));
                    } else {
                        call.reject("callback", String.valueOf(callbackArgs.length == 1 ? callbackArgs[0] : java.util.Arrays.toString(callbackArgs)), null, null);
                    }
                };
                answers = true;
            } else {
                // JSON null becomes false or zero for primitive parameters, and values for other
                // types, such as String or Boolean, pass through as parsed.
                values[i] = convert(args.isNull(next) ? null : args.get(next), types[i]);
                next++;
            }
        }
        try {
            Object returned = method.invoke(module, values);
            if (!answers) {
                call.resolve(returned);
            }
        } catch (InvocationTargetException e) {
            call.reject("exception", String.valueOf(e.getCause()), e.getCause(), null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return call;
    }

    private static Method findMethod(Class<?> type, String name, int argCount) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || !isReactMethod(type, method)) {
                continue;
            }
            int plain = 0;
            for (Class<?> parameter : method.getParameterTypes()) {
                if (parameter != Promise.class && parameter != Callback.class) {
                    plain++;
                }
            }
            if (plain == argCount) {
                return method;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + name + " with " + argCount + " arguments in " + type.getName());
    }

    private static boolean isReactMethod(Class<?> type, Method method) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                if (c.getDeclaredMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(ReactMethod.class)) {
                    return true;
                }
            } catch (NoSuchMethodException ignored) {
                // Declared higher up.
            }
        }
        return false;
    }

    private static Object convert(Object value, Class<?> type) throws JSONException {
        if (value == null) {
            return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? convert(0, type) : null;
        }
        if (type == ReadableMap.class) {
            return JavaOnlyMap.from(toJava((JSONObject) value));
        }
        if (type == ReadableArray.class) {
            return JavaOnlyArray.from(toJava((JSONArray) value));
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        return value;
    }

    private static Map<String, Object> toJava(JSONObject object) throws JSONException {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static List<Object> toJava(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.get(i)));
        }
        return list;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toJava((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toJava((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Renders an answer or an event payload as JSON text. */
    public static String toJson(Object value) {
        Object plain = value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
                : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
        if (plain instanceof Map) {
            return new JSONObject((Map<?, ?>) plain).toString();
        }
        if (plain instanceof Collection) {
            return new JSONArray((Collection<?>) plain).toString();
        }
        if (plain instanceof String) {
            return JSONObject.quote((String) plain);
        }
        return String.valueOf(plain);
    }

    /** One call's answer: the Promise handed to the method, settled once. */
    public final class Call implements Promise {
        private final int firstEvent;
        private volatile boolean settled;
        private Object value;
        private String code;
        private String message;

        Call(int firstEvent) {
            this.firstEvent = firstEvent;
        }

        @Override
        public synchronized void resolve(Object resolved) {
            if (!settled) {
                value = resolved;
                settled = true;
            }
        }

        @Override
        public synchronized void reject(String rejectCode, String rejectMessage, Throwable throwable, WritableMap userInfo) {
            if (!settled) {
                code = rejectCode;
                message = rejectMessage;
                settled = true;
            }
        }

        public boolean isSettled() {
            return settled;
        }

        public boolean isRejected() {
            // A reject with both code and message null counts as resolved here, whereas React
            // Native's PromiseImpl fills in the code EUNSPECIFIED.
            return settled && (code != null || message != null);
        }

        public Object getValue() {
            return value;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /** The JS calls (events) made since this call began: {module, method, arguments...} each. */
        public List<Object[]> getEvents() {
            List<Object[]> all = reactContext.getJSCalls();
            return all.subList(Math.min(firstEvent, all.size()), all.size());
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            text.append(!settled ? "pending" : isRejected() ? "rejected " + code + ": " + message : "resolved " + toJson(value));
            for (Object[] event : getEvents()) {
                text.append("\nevent ").append(event[event.length - 2]).append(' ').append(toJson(event[event.length - 1]));
            }
            return text.toString();
        }
    }
}
