/*
 * An immutable event value that SessionStateHolder builds. toJson flattens it into one JSON object
 * and adds the session id, generation and instance id taken from the given SessionState, so the
 * receiver can match the event to its session.
 */
package shared;

import org.json.JSONException;
import org.json.JSONObject;

/** An event of the proxy page, sent to the module tagged with its session. */
public final class ProxyEvent {
    public final String type;
    public final String url;
    public final String title;
    public final String description;
    public final boolean canGoBack;
    public final boolean canGoForward;
    public final boolean mainFrame;
    public final int statusCode;
    public final String message;

    /** defaults: the Kotlin default-argument mask of the callers' form; every value is given here. */
    public ProxyEvent(String type, String url, String title, String description, boolean canGoBack, boolean canGoForward,
            boolean mainFrame, int statusCode, String message, int defaults) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
        this.canGoBack = canGoBack;
        this.canGoForward = canGoForward;
        this.mainFrame = mainFrame;
        this.statusCode = statusCode;
        this.message = message;
    }

    public JSONObject toJson(SessionState state) {
        try {
            // JSONObject.put with a null value removes the key, so a null title, description or
            // message is left out of the JSON instead of appearing as null.
            return new JSONObject().put("type", type).put("sessionId", state.request.sessionId)
                    .put("generation", state.generation).put("instanceId", state.instanceId).put("url", url)
                    .put("title", title).put("description", description).put("canGoBack", canGoBack)
                    .put("canGoForward", canGoForward).put("mainFrame", mainFrame).put("statusCode", statusCode)
                    .put("message", message);
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped here to let toJson be called without a
            // throws clause.
            throw new IllegalStateException(e);
        }
    }
}
