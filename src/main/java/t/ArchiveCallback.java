/*
 * Reports a presentation's result code to the ZenreMex bridge under the request ID it was made
 * with, once for each invoke call.
 */
package t;

import com.teltevan.bar.bridge.ZenreMexPlatformBridge;

/** Settles a native archive presentation request with a code (0: shown and closed, 3: not shown). */
public final class ArchiveCallback {
    private final long requestId;
    private final int kind;

    public ArchiveCallback(long requestId, int kind) {
        this.requestId = requestId;
        this.kind = kind;
    }

    public void invoke(int code) {
        ZenreMexPlatformBridge.completePresentation(requestId, code);
    }
}
