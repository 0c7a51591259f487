/*
 * Routes view commands and property updates to two abstract kotlinCompat$ hooks. The default
 * methods validate nullable inputs first and then forward them, so the hooks receive only non-null
 * command names, property names and command arguments, while property values may still be null.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import kotlin.jvm.internal.Intrinsics;

public interface ViewManagerDelegate<T extends View> {

    void kotlinCompat$receiveCommand(View view, String commandName, ReadableArray args);

    void kotlinCompat$setProperty(View view, String propName, Object value);

    default void kotlinCompat$receiveCommandNullableArgs(View view, String commandName, ReadableArray args) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(commandName, "commandName");
        // A null view or command name fails inside checkNotNullParameter; only a null args reaches
        // this explicit IllegalStateException.
        if (args == null) {
            throw new IllegalStateException("Required value was null.");
        }
        kotlinCompat$receiveCommand(view, commandName, args);
    }

    default void receiveCommand(T view, String commandName, ReadableArray args) {
        Intrinsics.checkNotNullParameter(view, "view");
        if (commandName == null) {
            throw new IllegalStateException("Required value was null.");
        } else if (args == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            kotlinCompat$receiveCommand(view, commandName, args);
        }
    }

    /**
     * Only the view and the name are checked; value is forwarded as given, so a null value reaches
     * kotlinCompat$setProperty.
     */
    default void setProperty(T view, String propName, Object value) {
        Intrinsics.checkNotNullParameter(view, "view");
        if (propName == null) {
            throw new IllegalStateException("Required value was null.");
        }
        kotlinCompat$setProperty(view, propName, value);
    }
}
