/*
 * Turns open's JSON options into a ProxyOptions, checking the id and URL and filling in defaults
 * for every other field.
 */
package t;

import org.json.JSONException;
import org.json.JSONObject;

public final class OptionsParser {
    private OptionsParser() {
    }

    /**
     * Reads open's options JSON. A page needs an id; an enabled page needs an http(s) URL, while a disabled one
     * (a close request) may leave it out.
     */
    public static ProxyOptions parse(String json) throws JSONException {
        JSONObject options = new JSONObject(json);
        // getString throws JSONException when pageId is absent. An empty id passes here and is
        // caught by the check below.
        String pageId = options.getString("pageId");
        boolean enabled = options.optBoolean("enabled", true);
        String url = options.optString("url", "");
        // Because && binds tighter than ||, an empty id always fails, while a bad URL fails only
        // when enabled. Example: enabled=false with no url passes, with url stored as "".
        if (pageId.isEmpty() || enabled && !url.startsWith("https://") && !url.startsWith("http://")) {
            throw new IllegalArgumentException("A proxy page needs an id and an http(s) URL");
        }
        return new ProxyOptions(pageId, url, options.optLong("revision", 0L), enabled, options.optString("rule", ""),
                options.optBoolean("allowLocalNetwork", false), options.optBoolean("ignoreCertErrors", false),
                options.optBoolean("javaScriptEnabled", true), options.optString("userAgent", ""),
                options.optBoolean("clearCache", false), options.optString("injectScript", ""),
                options.optString("injectScriptId", ""));
    }
}
