/*
 * Resolves the app's storage directory and, while that directory is missing, moves an older
 * storage directory into it. install stores the React context in a shared field. getStorageBaseDir
 * then reads the directory name from manifest meta-data, picks the newest matching legacy
 * directory under the files dir, and either renames it or copies its tree. getStorageBaseDir
 * returns null until install has run, and the migration step does nothing once the target exists.
 */
package com.elsalio.panel.bridge;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import t.CopyException;
import t.CopyErrorHandler;
import t.EmptyListHolder;
import t.ErrorAction;
import t.ErrorReporter;
import t.FileOperationException;
import t.FileUtils;
import t.FileWalkIterator;
import t.FileWalker;
import t.Equality;
import t.StringMatchers;
import t.TextUtils;
import t.TraversalOrder;

public final class StoragePlatformBridge {
    public static final StoragePlatformBridge INSTANCE = new StoragePlatformBridge();
    /**
     * The field is volatile so that a context installed on one thread is visible to
     * getStorageBaseDir called on another.
     */
    private static volatile ReactApplicationContext reactContext;

    private StoragePlatformBridge() {
    }

    public static final void install(ReactApplicationContext context) {
        reactContext = context;
    }

    public static final String getStorageBaseDir() {
        ReactApplicationContext context = reactContext;
        if (context != null) {
            File filesDir = context.getFilesDir();
            String storageDirName = INSTANCE.resolveStorageDirectoryName(context);
            File storageDir = new File(filesDir, storageDirName);
            // The migration runs before the path is returned, so a successful move is already in
            // place when callers use the directory.
            INSTANCE.migrateLegacyStorageDir(filesDir, storageDir);
            return storageDir.getAbsolutePath();
        }
        ErrorReporter.report("React context is not ready");
        return null;
    }

    /**
     * Reads the name from application meta-data under the hashed key. A missing bundle, a missing
     * or blank trimmed value, or any exception (including a missing package or hash algorithm)
     * yields IdentityStorage_V1. For example, a value of "  Store_V2 " returns Store_V2.
     */
    private final String resolveStorageDirectoryName(ReactApplicationContext context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = applicationInfo.metaData;
            if (meta != null) {
                String packageName = context.getPackageName();
                String metaKey = StoragePlatformBridgeKt.storageDirectoryMetaKey(packageName);
                String value = meta.getString(metaKey);
                if (value != null) {
                    String trim = TextUtils.trim(value).toString();
                    if (trim.length() > 0) {
                        return trim;
                    }
                }
            }
        } catch (Exception e) {
        }
        return "IdentityStorage_V1";
    }

    private final void migrateLegacyStorageDir(File baseDir, File targetDir) {
        if (!targetDir.exists()) {
            String name = targetDir.getName();
            File legacyDir = findLegacyStorageDir(baseDir, name);
            // Fall back to copying when the legacy directory can't be renamed.
            if (legacyDir != null && !Equality.areEqual(legacyDir.getAbsolutePath(), targetDir.getAbsolutePath()) && !legacyDir.renameTo(targetDir)) {
                CopyErrorHandler onError = new CopyErrorHandler(18);
                boolean isCopied = false;
                if (legacyDir.exists()) {
                    try {
                        // Lets the compiler accept the catch below.
                        if (false) {
                            throw (CopyException) null;
                        }
                        // The walk goes top-down, so each directory is visited and created in the
                        // target before the files inside it are copied.
                        TraversalOrder order = TraversalOrder.TOP_DOWN;
                        CopyErrorHandler onFail = new CopyErrorHandler(onError);
                        FileWalker walker = new FileWalker(legacyDir, order, onFail);
                        Iterator<File> it = new FileWalkIterator(walker);
                        boolean terminated = false;
                        while (it.hasNext()) {
                            File childSource = it.next();
                            if (!childSource.exists()) {
                                ErrorAction errorAction = onMigrationError(childSource, new FileOperationException(childSource, null, "The source file doesn't exist."));
                                if (errorAction == ErrorAction.TERMINATE) {
                                    terminated = true;
                                    break;
                                }
                            } else {
                                String path = FileUtils.relativePath(childSource, legacyDir);
                                File childTargetToCheck = new File(targetDir, path);
                                // An existing destination is an error unless both sides are
                                // directories, in which case the trees merge. For example,
                                // legacy/a.txt clashes with an existing target/a.txt and stops the
                                // copy.
                                if (childTargetToCheck.exists() && (!childSource.isDirectory() || !childTargetToCheck.isDirectory())) {
                                    ErrorAction errorAction = onMigrationError(childTargetToCheck, new FileOperationException(childSource, childTargetToCheck, "The destination file already exists."));
                                    if (errorAction == ErrorAction.TERMINATE) {
                                        terminated = true;
                                        break;
                                    }
                                } else if (childSource.isDirectory()) {
                                    childTargetToCheck.mkdirs();
                                } else {
                                    FileUtils.copyFile(childSource, childTargetToCheck, false);
                                    // A copy whose length differs from its source counts as
                                    // incomplete and is reported like any other error.
                                    if (childTargetToCheck.length() != childSource.length()) {
                                        ErrorAction errorAction = onMigrationError(childSource, new IOException("Source file wasn't copied completely, length of destination file differs."));
                                        if (errorAction == ErrorAction.TERMINATE) {
                                            terminated = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        isCopied = !terminated;
                    } catch (CopyException e) {
                    }
                } else {
                    if (onMigrationError(legacyDir, new FileOperationException(legacyDir, null, "The source file doesn't exist.")) == ErrorAction.TERMINATE) {
                        FileUtils.deleteRecursively(targetDir);
                        return;
                    }
                    isCopied = true;
                }
                // Exactly one side is removed: the legacy tree after a complete copy, or the
                // partial target after a failed one. After a failure the next call again finds the
                // target missing and retries.
                if (isCopied) {
                    FileUtils.deleteRecursively(legacyDir);
                } else {
                    FileUtils.deleteRecursively(targetDir);
                }
            }
        }
    }

    // Any error while copying stops the migration.
    public static ErrorAction onMigrationError(File path, IOException exception) {
        // The path and exception are ignored. Returning TERMINATE makes each caller above stop and
        // fall into a branch that deletes the target directory.
        return ErrorAction.TERMINATE;
    }

    // Picks the most recently modified directory that looks like an older storage directory.
    private final File findLegacyStorageDir(File baseDir, String currentDirName) {
        // Filters the files dir in stages: directories only, not the current target name, not the
        // async-storage directory, containing a regular file manifest.json, and with a lowercase
        // name starting with storage or ending in _v1 or _v2. For example, Cache_V1 with a
        // manifest qualifies, while RCTAsyncLocalStorage_V1 is excluded by name despite ending in
        // _v1.
        List candidateList;
        File[] listFiles = baseDir.listFiles();
        if (listFiles != null) {
            List directories = new ArrayList();
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    directories.add(file);
                }
            }
            List otherDirs = new ArrayList();
            for (Object element : directories) {
                File dir = (File) element;
                if (!Equality.areEqual(dir.getName(), currentDirName)) {
                    otherDirs.add(element);
                }
            }
            List nonAsyncDirs = new ArrayList();
            for (Object element : otherDirs) {
                File dir = (File) element;
                if (!Equality.areEqual(dir.getName(), "RCTAsyncLocalStorage_V1")) {
                    nonAsyncDirs.add(element);
                }
            }
            List manifestDirs = new ArrayList();
            for (Object element : nonAsyncDirs) {
                File dir = (File) element;
                if (new File(dir, "manifest.json").isFile()) {
                    manifestDirs.add(element);
                }
            }
            List namedDirs = new ArrayList();
            for (Object element : manifestDirs) {
                String name = ((File) element).getName();
                String lowerCase = name.toLowerCase(Locale.ROOT);
                if (TextUtils.startsWith(lowerCase, "storage", false) || StringMatchers.endsWith(lowerCase, "_v1", false) || StringMatchers.endsWith(lowerCase, "_v2", false)) {
                    namedDirs.add(element);
                }
            }
            candidateList = namedDirs;
        } else {
            // listFiles returns null when the path isn't a readable directory, and that case is
            // treated as having no candidates.
            candidateList = null;
        }
        Iterable candidates = candidateList;
        if (candidates == null) {
            candidates = EmptyListHolder.EMPTY;
        }
        Iterator iterator = candidates.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Object maxElem = iterator.next();
        if (!iterator.hasNext()) {
            return (File) maxElem;
        }
        // The comparison is strict, so the earlier element wins on equal lastModified times, and
        // ties follow the order listFiles returned. For example, times 100, 200, 200 choose the
        // second directory.
        long maxValue = ((File) maxElem).lastModified();
        do {
            Object e = iterator.next();
            long v = ((File) e).lastModified();
            if (maxValue < v) {
                maxElem = e;
                maxValue = v;
            }
        } while (iterator.hasNext());
        return (File) maxElem;
    }
}
