/*
 * A chat message record fixes its website, session, fingerprint, sender, origin, content,
 * timestamp and user at construction. The constructor derives its type from the content class, and
 * only the read flag and preview list can change later. All getters are static and take the
 * message as their argument.
 */
package im.crisp.client.external.data.message;

import im.crisp.client.external.data.message.content.Content;

import java.util.ArrayList;
import java.util.List;

import shared.OriginType;
import shared.PreviewEntry;

public final class P0rov1qBOjMRv9qdSKq11 {

    private final String websiteId;
    private final long fingerprint;
    private final String sessionId;
    private final Content content;
    private final Message.Type type;
    private final OriginType origin;
    private final long timestamp;
    private final User user;
    private final Message.From from;
    private boolean read;
    /**
     * Null until setPreview is called, so getPreview can return null.
     */
    private List<PreviewEntry> preview;

    public P0rov1qBOjMRv9qdSKq11(String websiteId, String sessionId, long fingerprint, Message.From from, OriginType origin, Content content, long timestamp, User user) {
        // The lookup uses the exact runtime class of the content, so a class absent from the map
        // throws IllegalArgumentException with its simple name, and a null content throws a
        // NullPointerException here.
        Message.Type type = Message.Type.P0rov1qBOjMRv9qdSKq11().get(content.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Unsupported content " + content.getClass().getSimpleName() + " class");
        }
        this.websiteId = websiteId;
        this.sessionId = sessionId;
        this.fingerprint = fingerprint;
        this.from = from;
        this.origin = origin;
        this.content = content;
        this.type = type;
        this.timestamp = timestamp;
        this.user = user;
    }

    public static List<PreviewEntry> getPreview(P0rov1qBOjMRv9qdSKq11 message) {
        return message.preview;
    }

    public static Content getContent(P0rov1qBOjMRv9qdSKq11 message) {
        return message.content;
    }

    public static Message.From getFrom(P0rov1qBOjMRv9qdSKq11 message) {
        return message.from;
    }

    public static User getUser(P0rov1qBOjMRv9qdSKq11 message) {
        return message.user;
    }

    public static OriginType getOrigin(P0rov1qBOjMRv9qdSKq11 message) {
        return message.origin;
    }

    public static String getWebsiteId(P0rov1qBOjMRv9qdSKq11 message) {
        return message.websiteId;
    }

    public static long getFingerprint(P0rov1qBOjMRv9qdSKq11 message) {
        return message.fingerprint;
    }

    public static String getSessionId(P0rov1qBOjMRv9qdSKq11 message) {
        return message.sessionId;
    }

    public static Message.Type getType(P0rov1qBOjMRv9qdSKq11 message) {
        return message.type;
    }

    /**
     * False unless it has been set through setRead.
     */
    public static boolean isRead(P0rov1qBOjMRv9qdSKq11 message) {
        return message.read;
    }

    public static long getTimestamp(P0rov1qBOjMRv9qdSKq11 message) {
        return message.timestamp;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The given list itself is stored, not a copy, so later changes to it show through getPreview.
     */
    public final void setPreview(ArrayList<PreviewEntry> preview) {
        this.preview = preview;
    }
}
