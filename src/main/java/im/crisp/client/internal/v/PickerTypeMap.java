/*
 * Builds a two-slot switch table for o.b once, when the class is loaded: SMILEYS gets case 1 and
 * GIFS case 2, both placed by ordinal.
 */
package im.crisp.client.internal.v;

public abstract class PickerTypeMap {
    // Maps o.b ordinals to the case indices used by switch statements over it.
    static final int[] $SwitchMap$im$crisp$client$internal$v$o$b = new int[o.b.values().length];

    static {
        // A constant absent at runtime leaves its slot at 0, so switches over it take their
        // default branch.
        try {
            $SwitchMap$im$crisp$client$internal$v$o$b[o.b.SMILEYS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Each constant has its own guard, so one missing constant still lets the other be
            // filled.
            $SwitchMap$im$crisp$client$internal$v$o$b[o.b.GIFS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
