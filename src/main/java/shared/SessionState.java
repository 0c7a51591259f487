package shared;

import android.net.Uri;

import org.json.JSONObject;

/** The service's side of a proxy session: the page, the binding's instance id and the generation of its options. */
public final class SessionState {
    public final ProxyRequest request;
    public final String instanceId;
    public final long generation;

    public SessionState(ProxyRequest request, String instanceId, long generation) {
        this.request = request;
        this.instanceId = instanceId;
        this.generation = generation;
    }

    /** Reads the session the module sent (its t.SessionState JSON). */
    public static SessionState fromJson(JSONObject json) {
        String url = json.optString("url");
        String host = Uri.parse(url).getHost();
        return new SessionState(new ProxyRequest(json.optString("sessionId"), url, host != null ? host : url),
                json.optString("instanceId"), json.optLong("generation"));
    }
}
