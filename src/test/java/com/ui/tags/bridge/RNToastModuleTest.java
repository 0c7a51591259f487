/*
 * Checks that RNToastModule shows Robolectric toasts with the text, length, gravity and offsets
 * that the JS arguments give, and that its constants expose LONG as 3.5.
 */
package com.ui.tags.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RNToastModuleTest {
    @Test
    public void showsAtTheGivenPlaceAndLength() throws Exception {
        AppHost.start(false);
        assertEquals(3.5, ((Map<?, ?>) AppHost.call("RNToastModule", "getConstants", "[]").getValue()).get("LONG"));
        // Length 3.5 equals the LONG constant and maps to Toast.LENGTH_LONG. Gravity 1.9 places
        // the toast at the top centre with a 48 dp margin.
        AppHost.call("RNToastModule", "showWithGravity", "[\"Saved\", 3.5, 1.9]");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ((TextView) toast.getView()).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        // The margin is 48 dp turned into pixels with the display density and truncated to an int.
        int margin = (int) (48 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        assertEquals(margin, toast.getYOffset());
        // Length 2 maps to LENGTH_SHORT and gravity 3 to CENTER, with x offset 5 and y offset 7
        // taken as given.
        AppHost.call("RNToastModule", "showWithGravityAndOffset", "[\"Moved\", 2, 3, 5, 7]");
        toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(7, toast.getYOffset());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
