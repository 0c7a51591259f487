/*
 * Assigns case codes 1 to 9 to nine Channel.Type constants, from EMAIL through WHATSAPP, in a
 * table indexed by ordinal. Any other constant of the enum reads 0.
 */
package im.crisp.client.internal.types;

// Ordinal lookup table used by switches over Channel.Type.
public abstract class ChannelTypeMap {
    /**
     * Sized by Channel.Type.values().length, so the ordinal of any constant is a valid index even
     * when that constant has no code.
     */
    static final int[] $SwitchMap$im$crisp$client$internal$types$Channel$Type = new int[Channel.Type.values().length];

    static {
        // A NoSuchFieldError is caught per entry, leaving that slot 0 while the later channels
        // still get their codes.
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.EMAIL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.PHONE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.HELPDESK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.STATUS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.MESSENGER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.TELEGRAM.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.TWITTER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.INSTAGRAM.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // WHATSAPP, the last entry, gets 9, so a switch looking up WHATSAPP reads 9 from its
        // ordinal slot.
        try {
            $SwitchMap$im$crisp$client$internal$types$Channel$Type[Channel.Type.WHATSAPP.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
