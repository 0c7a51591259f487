/*
 * An immutable holder of the three strings. SessionState.fromJson builds it and uses the URL
 * itself as the title when the URL has no host.
 */
package shared;

/** The page a proxy session shows: its id, its URL and the title shown above it (the URL's host). */
public final class ProxyRequest {
    public final String sessionId;
    public final String url;
    public final String title;

    public ProxyRequest(String sessionId, String url, String title) {
        this.sessionId = sessionId;
        this.url = url;
        this.title = title;
    }
}
