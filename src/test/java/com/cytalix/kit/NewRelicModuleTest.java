/*
 * Runs the New Relic bridge module against the library's NewRelic class, whose static records,
 * interactions, attributes, features and settings show what each call passed on. The first test
 * walks through agent start, interactions, attributes, events, metrics, errors, network records,
 * replay and shutdown. The second test builds one view from each view manager the host exposes and
 * reads each view's privacy tag.
 */
package com.cytalix.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.AppHost;
import t.PrivacyTags;

@RunWith(RobolectricTestRunner.class)
public class NewRelicModuleTest {
    /**
     * Fails the test unless the call settled without rejection, and shows the call's text on
     * failure so the reason can be seen.
     */
    private static Object call(String method, String args) throws Exception {
        ReactInstanceManager.Call call = AppHost.call("NewRelicModule", method, args);
        assertTrue(call.toString(), call.isSettled() && !call.isRejected());
        return call.getValue();
    }

    @Test
    public void agentRecordsWhatEachCallGives() throws Exception {
        // The records list is static, so it is cleared to keep entries from other runs out of the
        // order check.
        NewRelic.records.clear();
        AppHost.start(false);
        // Setting networkRequestEnabled to false in the options must remove the NetworkRequests
        // feature flag.
        call("startAgent", "[\"token\", \"App\", \"1.2\", {\"networkRequestEnabled\": false}]");
        assertEquals(true, call("isAgentStarted", "[]"));
        assertFalse(NewRelic.features.contains(FeatureFlag.NetworkRequests));
        assertEquals(NewRelic.currentSessionId(), call("currentSessionId", "[]"));
        // startInteraction returns an id string that NewRelic maps back to the interaction name;
        // ending it empties that map.
        String interaction = (String) call("startInteraction", "[\"Checkout\"]");
        assertEquals("Checkout", NewRelic.interactions.get(interaction));
        call("endInteraction", "[\"" + interaction + "\"]");
        assertTrue(NewRelic.interactions.isEmpty());

        call("setStringAttribute", "[\"plan\", \"pro\"]");
        call("incrementAttribute", "[\"taps\", 2]");
        // Increments add up: 2 and then 1 gives 3.0, stored as a double.
        call("incrementAttribute", "[\"taps\", 1]");
        assertEquals(3.0, NewRelic.attributes.get("taps"));
        assertEquals("pro", NewRelic.attributes.get("plan"));
        call("recordCustomEvent", "[\"Shop\", \"buy\", {\"sku\": \"a\"}]");
        call("recordBreadcrumb", "[\"tab\", {\"to\": \"home\"}]");
        call("recordMetric", "[\"load\", \"Perf\", 1.5, null, null]");
        call("recordHandledException", "[{\"message\": \"boom\"}]");
        call("recordStack", "[\"JS Errors\", \"TypeError\", \"at x\", true, \"bad\"]");
        call("noticeHttpTransaction", "[\"https://example.org/a\", \"GET\", 200, 1, 5, 10, 20, \"ok\"]");
        call("noticeNetworkFailure", "[\"https://example.org/b\", \"GET\", 1, 5, \"TimedOut\"]");
        List<Object> types = new ArrayList<>();
        // Each record becomes eventType:name in the order of the calls; records without a name
        // show null.
        for (Map<String, Object> record : NewRelic.records) {
            types.add(record.get("eventType") + ":" + record.get("name"));
        }
        assertEquals("[Shop:buy, MobileBreadcrumb:tab, Metric:load, MobileHandledException:null, JS Errors:TypeError, "
                + "MobileRequest:null, MobileRequestError:null]", types.toString());
        // Index 5 is the MobileRequest record, which keeps the 200 status passed to
        // noticeHttpTransaction.
        assertEquals(200, NewRelic.records.get(5).get("statusCode"));
        call("recordReplay", "[]");
        call("pauseReplay", "[]");
        // pauseReplay after recordReplay must leave replayRecording false.
        assertEquals(false, NewRelic.settings.get("replayRecording"));
        call("shutdown", "[]");
        assertEquals(false, call("isAgentStarted", "[]"));
    }

    @Test
    public void viewManagersTagTheirViews() throws Exception {
        Activity activity = AppHost.start(false);
        ThemedReactContext context = new ThemedReactContext(AppHost.host().getCurrentReactContext(), activity);
        List<String> tags = new ArrayList<>();
        for (ViewManager<?, ?> manager : AppHost.host().getViewManagers()) {
            View view = manager.createView(context);
            // The privacy tag is read under the PrivacyTags.newrelic_privacy key; a view with no
            // tag gives null.
            tags.add(manager.getName() + "=" + view.getTag(PrivacyTags.newrelic_privacy));
        }
        // Each NR manager tags its view with its own privacy value, and ClashBypassWebView sets
        // none.
        assertEquals("[NRBlockComponentView=nr-block, NRMaskComponentView=nr-mask, NRUnMaskComponentView=nr-unmask, ClashBypassWebView=null]", tags.toString());
    }
}
