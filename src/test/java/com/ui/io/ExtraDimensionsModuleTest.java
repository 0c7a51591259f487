/*
 * Checks that ExtraDimensionsModule reports the display's real size in dp: the real pixel size
 * divided by the density.
 */
package com.ui.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Map;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ExtraDimensionsModuleTest {
    @Test
    public void realSizeInDp() throws Exception {
        AppHost.start(false);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // At density 2, the real 720 by 1600 pixels become 360 by 800 dp in the constants.
        display.setDensity(2f);
        display.setRealWidth(720);
        display.setRealHeight(1600);
        Map<?, ?> constants = (Map<?, ?>) AppHost.call("ExtraDimensionsModule", "getConstants", "[]").getValue();
        assertEquals(360f, constants.get("REAL_WINDOW_WIDTH"));
        assertEquals(800f, constants.get("REAL_WINDOW_HEIGHT"));
    }
}
