/*
 * Pairs a page's options with the generation counter and the binding revision. It serializes all
 * of them as the session message that ProxyBinding sends to the service.
 */
package t;

import org.json.JSONException;
import org.json.JSONObject;

/** The module's side of a proxy page: its options, the generation of this configuration and the binding's revision. */
public final class SessionState {
    public final ProxyOptions options;
    /**
     * The binding compares each page event's generation with this value to drop replies from an
     * earlier configuration.
     */
    public final long generation;
    public final String revision;

    public SessionState(ProxyOptions options, long generation, String revision) {
        this.options = options;
        this.generation = generation;
        this.revision = revision;
    }

    /** The state as the service reads it; the binding's revision goes as instanceId, apart from the options' revision. */
    public JSONObject toJson() {
        try {
            // Keys mirror the ProxyOptions field names, except pageId, which goes out as
            // sessionId.
            return new JSONObject().put("sessionId", options.pageId).put("url", options.url).put("revision", options.revision)
                    .put("enabled", options.enabled).put("rule", options.rule).put("allowLocalNetwork", options.allowLocalNetwork)
                    .put("ignoreCertErrors", options.ignoreCertErrors).put("javaScriptEnabled", options.javaScriptEnabled)
                    .put("userAgent", options.userAgent).put("clearCache", options.clearCache)
                    .put("injectScript", options.injectScript).put("injectScriptId", options.injectScriptId)
                    .put("generation", generation).put("instanceId", revision);
        } catch (JSONException e) {
            // Rethrown unchecked, so callers such as onServiceConnected need no catch.
            throw new IllegalStateException(e);
        }
    }
}
