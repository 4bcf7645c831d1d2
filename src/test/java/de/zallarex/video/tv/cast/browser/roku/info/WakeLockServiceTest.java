/*
 * Checks that WakeLockService holds its wake lock and its Wi-Fi lock while started, even after a
 * second start, and that destroy releases both.
 */
package de.zallarex.video.tv.cast.browser.roku.info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    @Test
    public void holdsBothLocksWhileStartedHoweverOftenAndReleasesThemOnDestroy() {
        ServiceController<WakeLockService> controller = Robolectric.buildService(WakeLockService.class).create();
        controller.startCommand(0, 1);
        // A second start: the single destroy must still leave both locks unheld, so this start may
        // not leave an extra acquire behind.
        controller.startCommand(0, 2);
        // Reads the private fields by name, so renaming wakeLock or wifiLock breaks this test.
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(controller.get(), "wakeLock");
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(controller.get(), "wifiLock");
        assertTrue(wakeLock.isHeld());
        assertTrue(wifiLock.isHeld());

        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());
    }
}
