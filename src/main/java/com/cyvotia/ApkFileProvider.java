package com.cyvotia;

import androidx.core.content.FileProvider;

/**
 * Own subclass so the provider can be declared in the manifest under its own class name, apart
 * from other FileProvider entries.
 */
public final class ApkFileProvider extends FileProvider {
    /** Its authority is the package name plus this, as the manifest declares it. */
    static final String AUTHORITY_SUFFIX = ".apkprovider";
}
