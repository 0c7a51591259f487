/*
 * Lets a switch on Logger.Level branch on a small fixed number instead of the enum itself. The
 * array is sized from Level.values().length and filled once in the static initializer, when the
 * class is first used. The case numbers follow the order written here, not the enum's declaration
 * order.
 */
package im.crisp.client.external;

// Switch table for Logger.Level values.
public abstract class LoggerLevelMap {
    /**
     * Maps each Logger.Level ordinal to a case number from 1 to 6. Any level not listed keeps 0.
     */
    static final int[] $SwitchMap$im$crisp$client$external$Logger$Level = new int[Logger.Level.values().length];

    static {
        // Each entry is guarded. A Level constant missing at runtime leaves its slot at 0 instead
        // of failing class initialization.
        try {
            // Indexing by ordinal() at runtime keeps each case number tied to its constant even if
            // the enum's order changes.
            $SwitchMap$im$crisp$client$external$Logger$Level[Logger.Level.ASSERT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$im$crisp$client$external$Logger$Level[Logger.Level.ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$im$crisp$client$external$Logger$Level[Logger.Level.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$im$crisp$client$external$Logger$Level[Logger.Level.DEBUG.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$im$crisp$client$external$Logger$Level[Logger.Level.VERBOSE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$im$crisp$client$external$Logger$Level[Logger.Level.WARN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}
