/*
 * Maps ChatMessage.Sender ordinals to case codes, USER to 1 and OPERATOR to 2. The array is sized
 * by values(), so each constant has a slot, and unlisted ones stay 0.
 */
package im.crisp.client.internal.data;

// Ordinal lookup table used by switches over ChatMessage.Sender.
public abstract class SenderTypeMap {
    static final int[] $SwitchMap$im$crisp$client$internal$data$ChatMessage$Sender = new int[ChatMessage.Sender.values().length];

    static {
        try {
            $SwitchMap$im$crisp$client$internal$data$ChatMessage$Sender[ChatMessage.Sender.USER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$im$crisp$client$internal$data$ChatMessage$Sender[ChatMessage.Sender.OPERATOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
