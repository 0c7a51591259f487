/*
 * Holds one page's checked options as final fields; OptionsParser builds them and SessionState
 * copies them into its JSON.
 */
package t;

/** A proxy page's options as JS gives them to open. */
public final class ProxyOptions {
    public final String pageId;
    /**
     * An http(s) URL when the page is enabled; it may be empty when the page is disabled.
     */
    public final String url;
    /**
     * The options' own revision, 0 when JS omits it. It is separate from the binding's revision
     * kept in SessionState.
     */
    public final long revision;
    /**
     * false marks a close request rather than a page to show.
     */
    public final boolean enabled;
    public final String rule;
    public final boolean allowLocalNetwork;
    public final boolean ignoreCertErrors;
    public final boolean javaScriptEnabled;
    public final String userAgent;
    public final boolean clearCache;
    public final String injectScript;
    public final String injectScriptId;

    public ProxyOptions(String pageId, String url, long revision, boolean enabled, String rule, boolean allowLocalNetwork,
            boolean ignoreCertErrors, boolean javaScriptEnabled, String userAgent, boolean clearCache, String injectScript,
            String injectScriptId) {
        this.pageId = pageId;
        this.url = url;
        this.revision = revision;
        this.enabled = enabled;
        this.rule = rule;
        this.allowLocalNetwork = allowLocalNetwork;
        this.ignoreCertErrors = ignoreCertErrors;
        this.javaScriptEnabled = javaScriptEnabled;
        this.userAgent = userAgent;
        this.clearCache = clearCache;
        this.injectScript = injectScript;
        this.injectScriptId = injectScriptId;
    }
}
