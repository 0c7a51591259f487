// Stand-in for the New Relic agent (not served by the registry): hands the connection back as it is.
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class URLConnectionInstrumentation {
    private URLConnectionInstrumentation() {
    }

    /**
     * The real agent returns a tracking wrapper.
     */
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
