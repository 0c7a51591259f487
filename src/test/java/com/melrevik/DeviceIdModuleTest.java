/*
 * Checks how DeviceIdModule's getDeviceId chooses among four sources: a cached id under imei_key
 * in the phone_state prefs, a name-based UUID of ANDROID_ID, a random UUID, and the IMEI. Each
 * test starts the app, sets the prefs, the secure settings or the telephony shadow, and then reads
 * the id through the JS call path.
 */
package com.melrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("phone_state", Context.MODE_PRIVATE);

    private String deviceId() throws Exception {
        return (String) AppHost.call("DeviceIdModule", "getDeviceId", "[]").getValue();
    }

    @Test
    public void aValidCachedIdIsKept() throws Exception {
        AppHost.start(false);
        // commit writes synchronously, so the value is in place before the call below.
        prefs.edit().putString("imei_key", "cached-id").commit();
        assertEquals("cached-id", deviceId());
    }

    @Test
    public void invalidIdsGiveWayToTheAndroidIdsUuid() throws Exception {
        AppHost.start(false);
        // An all-zero cached id is refused. The id is rebuilt as the name-based UUID of the
        // ANDROID_ID bytes and cached in its place, as the next two asserts check.
        prefs.edit().putString("imei_key", "0000-0000").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        String expected = UUID.nameUUIDFromBytes("5a1b2c3d4e5f6071".getBytes()).toString();
        assertEquals(expected, deviceId());
        assertEquals(expected, prefs.getString("imei_key", null));
        // This cached value is also refused, and the same ANDROID_ID gives the same UUID again.
        prefs.edit().putString("imei_key", "9774D56D682E549C").commit();
        assertEquals(expected, deviceId());
    }

    @Test
    public void aListedAndroidIdGivesARandomUuid() throws Exception {
        AppHost.start(false);
        // For this ANDROID_ID the result must differ from its name-based UUID yet still round-trip
        // through UUID.fromString, which shows a random UUID was chosen.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = deviceId();
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes()).toString(), id);
        assertEquals(id, UUID.fromString(id).toString());
    }

    @Test
    public void theImeiWinsWhenPermitted() throws Exception {
        AppHost.start(false);
        // With READ_PHONE_STATE granted and an IMEI set for slot 0, the IMEI is returned unchanged
        // ahead of the other sources.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "861234567890123");
        assertEquals("861234567890123", deviceId());
    }
}
