/*
 * Only DEFAULT gets a code, 1, and every other Content.Type ordinal reads 0, so a switch using
 * this table can only tell DEFAULT apart from the rest.
 */
package im.crisp.client.internal.network.events.inbound;

import im.crisp.client.internal.content.Content;

// Ordinal lookup table used by switches over Content.Type.
public abstract class InboundContentTypeMap {
    static final int[] $SwitchMap$im$crisp$client$internal$content$Content$Type = new int[Content.Type.values().length];

    static {
        try {
            $SwitchMap$im$crisp$client$internal$content$Content$Type[Content.Type.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}
