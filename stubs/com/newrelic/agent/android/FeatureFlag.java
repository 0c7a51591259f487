// Stand-in for the New Relic agent (not served by the registry): the agent features an app can switch.
package com.newrelic.agent.android;

/**
 * The real agent defines more flags.
 */
public enum FeatureFlag {
    AnalyticsEvents,
    HttpResponseBodyCapture,
    NetworkErrorRequests,
    NetworkRequests
}
