/*
 * Drives the consent gate activity through the host launcher and checks its outcomes. A first
 * launch lands on PrivacyGateActivity with its four controls. Accepting stores consent in
 * PrivacyManager, finishes the gate and starts MainActivity with CLEAR_TOP, and every later launch
 * forwards at once. Declining finishes the gate and calls System.exit(0), which the test turns
 * into an exception with a temporary SecurityManager.
 */
package com.elnonix.pro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.data.response.app.MainActivity;
import com.velrezo.MainApplication;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateActivityTest {
    @Test
    public void startsFromTheManifestAtTheGate() throws Exception {
        // Confirms Robolectric built the manifest's application class, so the launch below runs
        // through the app's own setup.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        Activity gate = AppHost.launch(false).get();
        assertTrue(gate instanceof PrivacyGateActivity);
        // Only presence is checked: a null from findViewById means the gate layout lacks one of
        // the links or buttons.
        for (int id : new int[]{R.id.termsLink, R.id.policyLink, R.id.declineButton, R.id.acceptButton}) {
            assertNotNull(gate.findViewById(id));
        }
    }

    @Test
    public void acceptStoresConsentAndOpensMainThenLaterStartsSkipTheGate() throws Exception {
        Activity gate = AppHost.launch(false).get();
        gate.findViewById(R.id.acceptButton).performClick();
        assertTrue(PrivacyManager.INSTANCE.isAccepted(gate));
        assertTrue(gate.isFinishing());
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP must be set on the intent to MainActivity; the bitwise test ignores any other
        // flags the gate adds.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Consent stored by the click above persists, so this second launch must finish at once
        // and forward to MainActivity.
        Activity second = AppHost.launch(false).get();
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("removal")
    public void declineFinishesAndExits() throws Exception {
        Activity gate = AppHost.launch(false).get();
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws instead of letting System.exit end the JVM, and carries the status in
        // its message. checkPermission is left empty so that installing this manager, and
        // everything else the test does, stays allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            gate.findViewById(R.id.declineButton).performClick();
            // Reached only if the click returned normally, which means no exit was attempted.
            fail("decline did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous manager is restored in finally, so later tests in the same JVM run
            // without this exit check.
            System.setSecurityManager(previous);
        }
        // The exception cut the click handler short at the exit call, so a finishing gate shows
        // finish ran before exit.
        assertTrue(gate.isFinishing());
    }
}
