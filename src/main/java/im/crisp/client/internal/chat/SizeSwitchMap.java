/*
 * Fills a table once at class load that maps each Sizing.Size ordinal to case 1, 2 or 3 for ONE,
 * ONE_HALF and TWO. Constants missing at run time are skipped and leave 0.
 */
package im.crisp.client.internal.chat;

public abstract class SizeSwitchMap {

    static final int[] sizeOrdinals;

    static {
        sizeOrdinals = new int[Sizing.Size.values().length];
        try {
            sizeOrdinals[Sizing.Size.ONE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            sizeOrdinals[Sizing.Size.ONE_HALF.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            sizeOrdinals[Sizing.Size.TWO.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
    }
}
