/*
 * JS runtime factory whose native half is built by initHybrid and passed to the constructor as
 * HybridData.
 */
package com.data.response.runtime;

import com.facebook.jni.HybridData;
import com.facebook.react.runtime.JSRuntimeFactory;
import com.facebook.soloader.SoLoader;

import t.ConstantsExport;

@ConstantsExport
public final class TelescopeHermesInstance extends JSRuntimeFactory {
    static {
        // Runs at class load, so before any initHybrid call.
        SoLoader.loadLibrary("appmodules");
    }

    public TelescopeHermesInstance(HybridData hybridData) {
        super(hybridData);
    }

    @ConstantsExport
    public static final native HybridData initHybrid();
}
