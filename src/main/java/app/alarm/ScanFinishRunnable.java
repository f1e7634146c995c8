/*
 * Ends a scan round. It freezes the device count and drops synced devices. It then totals the rest
 * with the already-paired count, capped at five, and advances the animation step. Finally it
 * connects each remaining device and empties the list.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;
import app.seiko.log.LogUtil;

/**
 * Runs when the scan ends: drops synced devices, updates the device count
 * and connects the remaining devices.
 */
public class ScanFinishRunnable implements Runnable {
    public final MainActivity mainActivity;

    public ScanFinishRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.deviceCountFrozen = true;
        // remove paired ones
        for (int i = 0; i < mainActivity.devices.size(); i++) {
            // Removing at i and stepping i back keeps the element that shifts into slot i from
            // being skipped.
            if (mainActivity.devices.get(i).syncState.equals(mainActivity.getString(R.string.Clock_sync_succeeded))) {
                mainActivity.devices.remove(i);
                i--;
            }
        }
        mainActivity.devices.size();
        LogUtil.error(MainActivity.TAG, "paired_count:" + mainActivity.pairedCount);
        // For example, three remaining devices and four already paired give seven, which is cut to
        // five.
        mainActivity.deviceCount = mainActivity.devices.size() + mainActivity.pairedCount;
        if (mainActivity.deviceCount > 5) mainActivity.deviceCount = 5;
        mainActivity.pairingStep++;
        mainActivity.pairingAnimHandler.postDelayed(mainActivity.pairingAnimRunnable, 200);
        for (int i = 0; i < mainActivity.devices.size(); i++) {
            mainActivity.connectDevice(i);
        }
        mainActivity.devices.clear();
    }
}
