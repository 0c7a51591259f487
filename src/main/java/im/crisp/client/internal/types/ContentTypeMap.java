/*
 * Gives the Content.Type constants DEFAULT, PICKER and CAROUSEL the codes 1, 2 and 3 for
 * switching. Unlike the inbound table, which codes only DEFAULT, this one separates all three, and
 * any other type reads 0.
 */
package im.crisp.client.internal.types;

import im.crisp.client.internal.content.Content;

// Ordinal lookup table used by switches over Content.Type.
public abstract class ContentTypeMap {
    static final int[] $SwitchMap$im$crisp$client$internal$content$Content$Type = new int[Content.Type.values().length];

    static {
        try {
            $SwitchMap$im$crisp$client$internal$content$Content$Type[Content.Type.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$content$Content$Type[Content.Type.PICKER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$content$Content$Type[Content.Type.CAROUSEL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
