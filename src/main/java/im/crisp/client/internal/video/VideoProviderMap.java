/*
 * Codes VideoEmbed.Provider constants for a switch, DAILYMOTION 1, YOUTUBE 2 and VIMEO 3, each in
 * the table slot at its ordinal. A provider not listed, or one whose write hits NoSuchFieldError,
 * reads 0.
 */
package im.crisp.client.internal.video;

// Ordinal lookup table used by switches over VideoEmbed.Provider.
public abstract class VideoProviderMap {
    static final int[] $SwitchMap$im$crisp$client$internal$video$VideoEmbed$Provider = new int[VideoEmbed.Provider.values().length];

    static {
        try {
            $SwitchMap$im$crisp$client$internal$video$VideoEmbed$Provider[VideoEmbed.Provider.DAILYMOTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$video$VideoEmbed$Provider[VideoEmbed.Provider.YOUTUBE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$video$VideoEmbed$Provider[VideoEmbed.Provider.VIMEO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
