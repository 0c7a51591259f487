/*
 * Maps Participant.Type ordinals to case codes, WEBSITE to 1 and PARTICIPANT to 2. Any other
 * constant's slot keeps the default 0, as does any slot whose write fails.
 */
package im.crisp.client.internal.data;

// Ordinal lookup table used by switches over Participant.Type.
public abstract class ParticipantTypeMap {
    static final int[] $SwitchMap$im$crisp$client$internal$data$Participant$Type = new int[Participant.Type.values().length];

    static {
        try {
            $SwitchMap$im$crisp$client$internal$data$Participant$Type[Participant.Type.WEBSITE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$data$Participant$Type[Participant.Type.PARTICIPANT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
