/*
 * Re-exports an app resource id as a constant for view tagging code.
 */
package t;

/** The view tag key under which the New Relic agent's session replay reads a view's privacy setting. */
public final class PrivacyTags {
    public static final int newrelic_privacy = com.velrezo.R.id.newrelic_privacy;

    private PrivacyTags() {
    }
}
