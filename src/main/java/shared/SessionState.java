/*
 * An immutable snapshot that fromJson builds from the module's JSON and SessionStateHolder applies
 * to its WebView. Its generation ties events and commands to this version of the options.
 */
package shared;

import android.net.Uri;

import org.json.JSONObject;

/**
 * The service's side of a proxy session: the page, the binding's instance id, the generation of its options and the
 * options its WebView applies.
 */
public final class SessionState {
    public final ProxyRequest request;
    public final String instanceId;
    public final long generation;
    public final boolean javaScriptEnabled;
    public final String userAgent;
    public final boolean clearCache;
    public final String injectScript;
    public final String injectScriptId;
    public final boolean ignoreCertErrors;

    public SessionState(ProxyRequest request, String instanceId, long generation, boolean javaScriptEnabled, String userAgent,
            boolean clearCache, String injectScript, String injectScriptId, boolean ignoreCertErrors) {
        this.request = request;
        this.instanceId = instanceId;
        this.generation = generation;
        this.javaScriptEnabled = javaScriptEnabled;
        this.userAgent = userAgent;
        this.clearCache = clearCache;
        this.injectScript = injectScript;
        // An empty injectScript means that no script is run when a page finishes.
        this.injectScriptId = injectScriptId;
        this.ignoreCertErrors = ignoreCertErrors;
    }

    /** Reads the session the module sent (its t.SessionState JSON). */
    public static SessionState fromJson(JSONObject json) {
        // Missing keys read as defaults: strings become empty, numbers 0 and booleans false,
        // except javaScriptEnabled, which defaults to true.
        String url = json.optString("url");
        // When the URL has no host, as with about:blank or an empty string, the title falls back
        // to the URL itself.
        String host = Uri.parse(url).getHost();
        return new SessionState(new ProxyRequest(json.optString("sessionId"), url, host != null ? host : url),
                json.optString("instanceId"), json.optLong("generation"), json.optBoolean("javaScriptEnabled", true),
                json.optString("userAgent"), json.optBoolean("clearCache"), json.optString("injectScript"),
                json.optString("injectScriptId"), json.optBoolean("ignoreCertErrors"));
    }
}
