/*
 * Checks the first start and the persistence of Data. With nothing stored, launching MainActivity
 * must bring RegistrationIntro to the front, ask for the Bluetooth scan, Bluetooth connect and
 * fine location permissions, and leave maxProfilesAllowed at 5.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.telredor.iheart.iheart.data.Data;
import com.telredor.iheart.iheart.registration.RegistrationIntro;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchWithoutEmailOpensRegistrationIntro() {
        MainActivity main = Host.launch();
        assertTrue(Host.front() instanceof RegistrationIntro);
        List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertEquals(5, AppController.data.getIntValue("maxProfilesAllowed"));
    }

    @Test
    public void valuesWrittenByOneDataAreReadByTheNext() {
        // The values are written through AppController.data and read by a fresh Data, so they must
        // come from storage and not from the instance. The key "maxprofile" must appear as the
        // field maxProfile, and a key never written must read as "".
        assertTrue(AppController.data.putStringValue("app_email", "ann@example.org"));
        AppController.data.putIntValue("maxprofile", 3);
        Data next = new Data();
        assertEquals("ann@example.org", next.getStringValue("app_email"));
        assertEquals(3, next.maxProfile);
        assertEquals("", next.getStringValue("never_written"));
    }
}
