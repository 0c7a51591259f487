/*
 * Dispatches one invoke call by the kind number fixed at construction. Only kind 18 is handled;
 * any other kind is accepted here but throws on first use.
 */
package t;

import com.elsalio.panel.bridge.StoragePlatformBridgeKt;

/** The app's one-argument lambdas, chosen by kind. 18: a byte as two hex digits. */
public final class FunctionAdapter {
    private final int kind;

    public FunctionAdapter(int kind) {
        this.kind = kind;
    }

    public CharSequence invoke(byte value) {
        switch (kind) {
            case 18:
                return StoragePlatformBridgeKt.formatByte(value);
            default:
                throw new IllegalArgumentException("Unknown function kind " + kind);
        }
    }
}
