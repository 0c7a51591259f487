/*
 * Wraps a native upload queue reached through JNI native methods, keeping the long handle from
 * nativeCreate and passing it to each native call. Each public instance method takes lock around
 * its native call, so calls from different threads run one at a time, while the static helpers
 * skip the lock. The handle is created once in the constructor and released by destroy, which sets
 * closed so a later destroy does nothing. Null JSON results from the native side are replaced with
 * empty JSON text before reaching callers.
 */
package com.zenremex;

import kotlin.jvm.internal.Intrinsics;

public final class RustUploadQueueBridge {
    /**
     * Set only inside destroy while holding lock; it is public so callers that hold lock can check
     * it before using the static helpers.
     */
    public boolean closed;
    /**
     * Opaque native handle; zero means creation failed, so a constructed object always holds a
     * nonzero value.
     */
    private final long handle;
    // Serializes all native calls on the queue handle.
    public final Object lock = new Object();

    public RustUploadQueueBridge(final String queueDir, final long maxBytes, final long ttlMs, final int maxTasks) {
        Intrinsics.checkNotNullParameter(queueDir, "queueDir");
        long createdHandle = nativeCreate(queueDir, maxBytes, ttlMs, maxTasks);
        // Throwing here leaves no object behind, so there is nothing to destroy when creation
        // fails.
        if (createdHandle == 0) {
            throw new IllegalArgumentException("Failed to create Rust upload queue handle");
        }
        this.handle = createdHandle;
    }

    private final native long nativeCreate(String dir, long maxTotalBytes, long ttlMs, int maxTasks);

    private final native void nativeDestroy(long handle);

    private final native boolean nativeLoad(long handle);

    private final native String nativeEnqueue(long handle, String taskType, String filePath, String metaJson);

    private final native String nativeGetReadyTasksJson(long handle);

    private final native boolean nativeMarkUploading(long handle, String taskId);

    private final native boolean nativeMarkCompleted(long handle, String taskId);

    private final native boolean nativeMarkFailed(long handle, String taskId, String errorMessage);

    private final native String nativeGetStatusJson(long handle);

    private final native void nativePause(long handle);

    private final native void nativeResume(long handle);

    private final native int nativeRetryFailed(long handle);

    private final native int nativeCleanupCompleted(long handle);

    private final native int nativeRecoverPending(long handle);

    public final boolean load() {
        synchronized (this.lock) {
            return nativeLoad(this.handle);
        }
    }

    /**
     * metaJson is not null-checked and may reach native code as null; taskType and filePath must
     * be non-null.
     */
    public final String enqueue(final String taskType, final String filePath, final String metaJson) {
        Intrinsics.checkNotNullParameter(taskType, "taskType");
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        synchronized (this.lock) {
            return nativeEnqueue(this.handle, taskType, filePath, metaJson);
        }
    }

    public final String getReadyTasksJson() {
        synchronized (this.lock) {
            String nativeGetReadyTasksJson = nativeGetReadyTasksJson(this.handle);
            // A null from native code becomes an empty JSON array: with no ready tasks the caller
            // gets "[]" and can parse it without a null check.
            if (nativeGetReadyTasksJson == null) {
                nativeGetReadyTasksJson = "[]";
            }
            return nativeGetReadyTasksJson;
        }
    }

    public final boolean markUploading(final String taskId) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        synchronized (this.lock) {
            return nativeMarkUploading(this.handle, taskId);
        }
    }

    public final boolean markCompleted(final String taskId) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        synchronized (this.lock) {
            return nativeMarkCompleted(this.handle, taskId);
        }
    }

    public final boolean markFailed(final String taskId, final String errorMessage) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        synchronized (this.lock) {
            return nativeMarkFailed(this.handle, taskId, errorMessage);
        }
    }

    public final String getStatusJson() {
        synchronized (this.lock) {
            String nativeGetStatusJson = nativeGetStatusJson(this.handle);
            // Same fallback as the ready-task list, but here the result is an empty JSON object,
            // "{}".
            if (nativeGetStatusJson == null) {
                nativeGetStatusJson = "{}";
            }
            return nativeGetStatusJson;
        }
    }

    public final void pause() {
        synchronized (this.lock) {
            nativePause(this.handle);
        }
    }

    public final void resume() {
        synchronized (this.lock) {
            nativeResume(this.handle);
        }
    }

    /**
     * Returns the count reported by native code; retryFailed, cleanupCompleted and recoverPending
     * all pass that int through unchanged.
     */
    public final int retryFailed() {
        synchronized (this.lock) {
            return nativeRetryFailed(this.handle);
        }
    }

    public final int cleanupCompleted() {
        synchronized (this.lock) {
            return nativeCleanupCompleted(this.handle);
        }
    }

    public final int recoverPending() {
        synchronized (this.lock) {
            return nativeRecoverPending(this.handle);
        }
    }

    public final void destroy() {
        synchronized (this.lock) {
            // Checking closed under the lock makes a second or concurrent destroy a no-op instead
            // of releasing the handle twice.
            if (!this.closed) {
                nativeDestroy(this.handle);
                this.closed = true;
            }
        }
    }

    // For callers that hold lock and have checked closed themselves.
    public static int cleanupCompleted(RustUploadQueueBridge bridge) {
        return bridge.nativeCleanupCompleted(bridge.handle);
    }

    /**
     * Unlike the instance getStatusJson, this returns the native result without the "{}" fallback,
     * so it may be null if native code returns null.
     */
    public static String getStatusJson(RustUploadQueueBridge bridge) {
        return bridge.nativeGetStatusJson(bridge.handle);
    }

    public static void pause(RustUploadQueueBridge bridge) {
        bridge.nativePause(bridge.handle);
    }

    public static void resume(RustUploadQueueBridge bridge) {
        bridge.nativeResume(bridge.handle);
    }

    public static int retryFailed(RustUploadQueueBridge bridge) {
        return bridge.nativeRetryFailed(bridge.handle);
    }
}
