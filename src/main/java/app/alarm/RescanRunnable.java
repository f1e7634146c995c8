/*
 * Starts a new scan round on MainActivity: calls reloadDeviceAddresses(true) and
 * scanLeDevices(true), greys out and disables the pairing button when the list is empty and no
 * sync is running, and then schedules stopScanRunnable.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;

public class RescanRunnable implements Runnable {
    public final MainActivity mainActivity;

    public RescanRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.reloadDeviceAddresses(true);
        // StopScanRunnable queues this runnable 1000 ms after it stops a scan, so scans cycle
        // about 10 s on and 1 s off.
        mainActivity.scanLeDevices(true);
        // With any device listed, or syncing true, the button is left as it is.
        if (mainActivity.devices.size() == 0 && !mainActivity.syncing) {
            mainActivity.pairingButton.setBackgroundResource(R.drawable.pairing_bg_off);
            mainActivity.pairingButton.setTextColor(mainActivity.getResources().getColor(R.color.pairing_white_off));
            mainActivity.pairingButton.setText(R.string.Pairing);
            mainActivity.pairingButton.setEnabled(false);
        }
        // Schedules stopScanRunnable 10 000 ms from now, after the button state is settled.
        mainActivity.stopScanHandler.postDelayed(mainActivity.stopScanRunnable, 10000);
    }
}
