// Stand-in for React Native (the registry does not serve react-android): React Native's native libraries do not exist on the JVM,
// so init only records that it ran; loadLibrary loads a library by its mapped name.
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
    private static ExternalSoMapping mapping;
    private static boolean initialized;

    private SoLoader() {
    }

    public static void init(Context context, boolean nativeExopackage) {
        initialized = true;
    }

    public static void init(Context context, ExternalSoMapping externalSoMapping) {
        mapping = externalSoMapping;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean loadLibrary(String shortName) {
        System.loadLibrary(mapping != null ? mapping.mapLibName(shortName) : shortName);
        return true;
    }
}
