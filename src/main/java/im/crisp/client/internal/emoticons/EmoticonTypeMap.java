/*
 * Fills a table sized to the Emoticon enum so that each constant's ordinal indexes a case code.
 * The codes run from 1 to 17 in the order written here rather than in ordinal order, and any
 * constant not listed reads 0.
 */
package im.crisp.client.internal.emoticons;

// Ordinal lookup table used by switches over Emoticon.
public abstract class EmoticonTypeMap {
    /**
     * The array length comes from Emoticon.values(), so an ordinal lookup stays in bounds for each
     * constant. For example, a constant with ordinal 3 reads slot 3, whatever code was put there.
     */
    static final int[] $SwitchMap$im$crisp$client$internal$emoticons$Emoticon = new int[Emoticon.values().length];

    static {
        // Each write sits in its own try, so a NoSuchFieldError on one constant leaves that slot 0
        // without stopping the writes after it.
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.ANGRY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.BLUSHING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.CONFUSED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.COOL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.CRYING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            // EMBARRASED is spelled as the enum constant is, and gets code 6.
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.EMBARRASED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.HEART.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.LAUGHING.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.SAD.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.SICK.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.BIG_SMILE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.SMALL_SMILE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.SURPRISED.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.THUMBS_UP.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.TONGUE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.WINKING.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        // NONE takes the last code, 17, so a switch case for it reads 17 from slot NONE.ordinal().
        try {
            $SwitchMap$im$crisp$client$internal$emoticons$Emoticon[Emoticon.NONE.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
    }
}
