/*
 * A started service that holds a partial CPU wake lock and a high-performance Wi-Fi lock from its
 * first start command until it is destroyed. The managers and locks are created once, lazily, and
 * reused. A lock is acquired only when it is not already held, so repeated start commands do not
 * stack holds, and onDestroy releases whichever locks are held.
 */
package de.zallarex.video.tv.cast.browser.roku.info;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

public class WakeLockService extends Service {
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    private WifiManager.WifiLock wifiLock = null;
    private WifiManager wifiManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        releaseLocks();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireLocks();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which acquires the locks again.
        return START_STICKY;
    }

    public void acquireLocks() {

        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }

        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VtcWakeLock");
        }

        if (wifiManager == null) {
            wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        }

        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VtcWifiLock");
        }

        // A failure to acquire is ignored, so after this call either lock may still be unheld.
        try {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void releaseLocks() {
        // The null checks cover a destroy that comes before acquireLocks has ever run.
        if(wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }
}
