/*
 * Content provider used only for its startup hook: query, getType and insert return null, and
 * delete and update report zero rows. onCreate passes the Application to
 * ProxyWebViewBootstrap.install, but only when the provider's context resolves to an Application
 * instance.
 */
package com.user.domainreport;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import t.ProxyWebViewBootstrap;

public final class ClashProxyWebViewInitializer extends ContentProvider {
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final boolean onCreate() {
        Context context = this.getContext();
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        Application application = applicationContext instanceof Application ? (Application)applicationContext : null;
        if (application != null) {
            ProxyWebViewBootstrap.install(application);
        }

        // Returns true even when nothing was installed, so the provider always reports itself as
        // loaded.
        return true;
    }
}
