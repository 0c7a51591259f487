package im.crisp.client.internal.messages;

/**
 * Immutable holder. Its accessors are static and take the instance, so passing null throws
 * NullPointerException.
 */
public final class MessageActionInfo {
    private final MessageText.ContentPayload content;
    private final int kind;
    private final int position;
    private final int length;

    public MessageActionInfo(MessageText.ContentPayload content, int kind, int position, int length) {
        this.content = content;
        this.kind = kind;
        this.position = position;
        this.length = length;
    }

    public static int getKind(final MessageActionInfo info) {
        return info.kind;
    }

    public static int getPosition(final MessageActionInfo info) {
        return info.position;
    }

    public static MessageText.ContentPayload getContent(final MessageActionInfo info) {
        return info.content;
    }

    public static int getLength(final MessageActionInfo info) {
        return info.length;
    }
}
