/*
 * Runs on the UI thread after a scan result. It redraws the device list, then, if any listed
 * device is unpaired, clears the syncing flag and restores the pairing button's enabled text and
 * styling.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.R;

public class ListRefreshRunnable implements Runnable {
    public final DeviceScanCallback scanCallback;

    public ListRefreshRunnable(DeviceScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }
    @Override
    public void run() {
        scanCallback.mainActivity.deviceAdapter.notifyDataSetChanged();
        // re-enable the pairing button if any found device is not paired yet
        boolean allPaired = true;
        // An empty list leaves the button as it is; the redraw above has already happened.
        if (scanCallback.mainActivity.devices.size() <= 0) return;
        // Each entry is checked, and a single unpaired device is enough to make allPaired false.
        for (int i = 0; i < scanCallback.mainActivity.devices.size(); i++) {
            if (!scanCallback.mainActivity.devices.get(i).paired) {
                allPaired = false;
            }
        }
        if (!allPaired) {
            scanCallback.mainActivity.syncing = false;
            scanCallback.mainActivity.pairingButton.setText(R.string.Pairing);
            scanCallback.mainActivity.pairingButton.setEnabled(true);
            scanCallback.mainActivity.pairingButton.setBackgroundResource(R.drawable.pairing_bt_bg_selector);
            scanCallback.mainActivity.pairingButton
                    .setTextColor(scanCallback.mainActivity.getResources().getColorStateList(R.color.button_text_selector));
        }
    }
}
