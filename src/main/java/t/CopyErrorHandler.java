/*
 * One class takes two shapes. A leaf picks an ErrorAction by kind. A wrapper asks the leaf it
 * wraps and turns the answer into either SKIP or a thrown CopyException.
 */
package t;

import com.elsalio.panel.bridge.StoragePlatformBridge;

import java.io.File;
import java.io.IOException;

/**
 * A recursive copy's error handlers. By kind (18: the storage migration's) it answers what to do;
 * wrapping one, it is the walk's failure handler, which ends the copy on TERMINATE.
 */
public final class CopyErrorHandler {
    private final int kind;
    private final CopyErrorHandler onError;

    public CopyErrorHandler(int kind) {
        this.kind = kind;
        this.onError = null;
    }

    public CopyErrorHandler(CopyErrorHandler onError) {
        this.kind = 0;
        this.onError = onError;
    }

    public ErrorAction onError(File file, IOException error) {
        if (onError != null) {
            // TERMINATE becomes an exception so the walk stops at once; any other answer lets the
            // walk go on past the failed file.
            if (onError.onError(file, error) == ErrorAction.TERMINATE) {
                throw new CopyException(file);
            }
            return ErrorAction.SKIP;
        }
        switch (kind) {
            case 18:
                return StoragePlatformBridge.onMigrationError(file, error);
            default:
                throw new IllegalArgumentException("Unknown handler kind " + kind);
        }
    }
}
