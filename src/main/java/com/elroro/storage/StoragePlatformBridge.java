/*
 * Resolves the absolute path of the app's storage directory under the React context's files
 * directory, and moves an older storage directory into place whenever the target is missing.
 * install must run first to store the context in a shared volatile field. getStorageBaseDir reads
 * that field, takes the directory name from manifest meta-data or a default, and runs the
 * migration before returning the path. Migration picks the newest sibling directory that holds a
 * manifest.json and passes the name checks, then tries a rename before a recursive copy followed
 * by a delete.
 */
package com.elroro.storage;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import text.StringUtils;

import collections.ListUtils;

import fileio.FileUtils;
import fileio.OnErrorAction;

public final class StoragePlatformBridge {
    /**
     * Set by install and read once per getStorageBaseDir call; volatile so a context installed on
     * one thread is seen by callers on another.
     */
    private static volatile ReactApplicationContext reactContext;
    /**
     * The static entry points call the private helpers through this single instance.
     */
    public static final StoragePlatformBridge INSTANCE = new StoragePlatformBridge();

    private StoragePlatformBridge() {
    }

    // Picks the most recently modified sibling directory that looks like an older storage directory.
    private final File findLegacyStorageDir(File parent, String storageDirName) {
        List legacyDirectories;
        // listFiles returns null when parent is not a readable directory; that case yields no
        // candidates and the method returns null.
        File[] listFiles = parent.listFiles();
        if (listFiles != null) {
            ArrayList candidateDirectories = new ArrayList();
            for (File dir : listFiles) {
                if (dir.isDirectory()) {
                    candidateDirectories.add(dir);
                }
            }
            // The target's own name is dropped in this pass, and the React Native async-storage
            // directory in the next, so neither can be chosen as the source.
            ArrayList dailyDirectories = new ArrayList();
            for (Object directory : candidateDirectories) {
                if (!Intrinsics.areEqual(((File) directory).getName(), storageDirName)) {
                    dailyDirectories.add(directory);
                }
            }
            ArrayList customDirectories = new ArrayList();
            for (Object directory : dailyDirectories) {
                if (!Intrinsics.areEqual(((File) directory).getName(), "RCTAsyncLocalStorage_V1")) {
                    customDirectories.add(directory);
                }
            }
            // The lists are reused between passes: from here dailyDirectories holds the remaining
            // directories and customDirectories is refilled with those that contain a
            // manifest.json file.
            dailyDirectories = customDirectories;
            customDirectories = new ArrayList();
            for (Object directory : dailyDirectories) {
                if (new File((File) directory, "manifest.json").isFile()) {
                    customDirectories.add(directory);
                }
            }
            ArrayList manifestDirectories = customDirectories;
            customDirectories = new ArrayList();
            for (Object directory : manifestDirectories) {
                File dir = (File) directory;

                String namespace = dir.getName();
                // Name checks run on a Locale.ROOT lower-case copy so the result does not depend
                // on the device locale; a directory is kept if any of the three StringUtils checks
                // passes.
                String lowerCase = namespace.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                if (!StringUtils.include(lowerCase, "storage", false, 2, null)
                        && !StringUtils.withId(lowerCase, "", false, 2, null)
                        && !StringUtils.withId(lowerCase, "", false, 2, null)) {
                    continue;
                }
                customDirectories.add(directory);
            }
            legacyDirectories = customDirectories;
        } else {
            legacyDirectories = null;
        }
        // A null list from a failed listing is treated as empty, which returns null just below.
        Iterator directoryIterator = (legacyDirectories != null ? legacyDirectories : ListUtils.emptyList()).iterator();
        if (!directoryIterator.hasNext()) {
            return null;
        }
        // Keeps the first directory with the greatest lastModified; because the test is a strict
        // <, ties go to the earlier entry, e.g. times 100, 300, 300 pick the second directory.
        Object latestDirectory = directoryIterator.next();
        long latestModified = ((File) latestDirectory).lastModified();
        while (directoryIterator.hasNext()) {
            Object candidateDirectory = directoryIterator.next();
            long candidateModified = ((File) candidateDirectory).lastModified();
            if (latestModified < candidateModified) {
                latestDirectory = candidateDirectory;
                latestModified = candidateModified;
            }
        }
        return (File) latestDirectory;
    }

    public static final String getStorageBaseDir() throws IOException {
        // Copied to a local so the null check and the later uses see the same context even if
        // install runs concurrently; calling before install throws IllegalStateException.
        ReactApplicationContext context = reactContext;
        if (context == null) {
            throw new IllegalStateException("React context is not ready");
        }
        File filesDir = context.getFilesDir();
        StoragePlatformBridge bridge = INSTANCE;
        String storageDirName = bridge.resolveStorageDirectoryName(context);
        File storageDir = new File(filesDir, storageDirName);
        // Runs on every call but returns at once when storageDir exists; if nothing was migrated
        // the returned path may not exist yet, since nothing here creates it.
        bridge.migrateLegacyStorageDir(filesDir, storageDir);
        String result = storageDir.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(result, "getAbsolutePath(...)");
        return result;
    }

    public static final void install(ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Replaces any earlier context, so the last install wins.
        reactContext = context;
    }

    private final void migrateLegacyStorageDir(File parent, File storageDir) throws IOException {
        // An existing target is never merged with or replaced by legacy data.
        if (storageDir.exists()) {
            return;
        }
        String expectedName = storageDir.getName();
        Intrinsics.checkNotNullExpressionValue(expectedName, "getName(...)");
        File legacyDir = findLegacyStorageDir(parent, expectedName);
        // Stops the target from being used as its own source.
        if (legacyDir == null
                || Intrinsics.areEqual(legacyDir.getAbsolutePath(), storageDir.getAbsolutePath())) {
            return;
        }
        // renameTo is tried first because it moves the whole tree in one step; it returns false
        // rather than throwing, e.g. across filesystems, and that sends control to the copy.
        if (!legacyDir.renameTo(storageDir)) {
            if (!FileUtils.copyRecursively(
                            legacyDir,
                            storageDir,
                            false,
                            (file, e) -> {
                                // The error callback ignores which file failed and why, and always
                                // answers TERMINATE.
                                Intrinsics.checkNotNullParameter(file, "<unused var>");
                                Intrinsics.checkNotNullParameter(e, "<unused var>");
                                return OnErrorAction.TERMINATE;
                            })) {
                // A failed copy can leave a partial target; deleting it stops the exists() check
                // above from treating it as a finished migration, so a later call retries from the
                // untouched legacy directory.
                FileUtils.deleteRecursively(storageDir);
                return;
            }
            // The legacy directory is deleted only after a copy that reported success.
            FileUtils.deleteRecursively(legacyDir);
        }
    }

    private final String resolveStorageDirectoryName(ReactApplicationContext context) {
        try {
            // GET_META_DATA is required for applicationInfo.metaData to be filled in.
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Intrinsics.checkNotNullExpressionValue(applicationInfo, "getApplicationInfo(...)");
            BaseBundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                // Example: a manifest value of MyStore is returned as MyStore; a missing key, a
                // value that is empty after StringUtils.trim, or any exception from the lookup
                // yields IdentityStorage_V1.
                String override = metaData.getString("com.elroro.storage.directory_name");
                if (override != null) {
                    String trimmed = StringUtils.trim(override).toString();
                    if (trimmed.length() > 0) {
                        return trimmed;
                    }
                }
            }
        } catch (Exception unused) {
        }
        return "IdentityStorage_V1";
    }
}
