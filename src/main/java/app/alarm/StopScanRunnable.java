/*
 * Ends a scan period: removes unpaired devices from MainActivity.devices, refreshes the adapter,
 * stops scanning, and queues the next RescanRunnable 1 second later. If the list ends empty and no
 * sync is running, it greys out and disables the pairing button.
 */
package app.alarm;

import app.seiko.log.LogUtil;
import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;

public class StopScanRunnable implements Runnable {
    public final MainActivity mainActivity;

    public StopScanRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        LogUtil.e(MainActivity.TAG, "\u505c\u6b62\u626b\u63cf stopScanHandler:myDevices.clear()");
        for (int i = 0; i < mainActivity.devices.size(); i++) {
            BleDevice device = mainActivity.devices.get(i);
            if (!device.paired) {
                mainActivity.devices.remove(device);
                // Stepping i back after a removal keeps the element that shifted into index i from
                // being skipped. Example: for [A unpaired, B unpaired], A goes at i=0, B moves to
                // 0 and is checked next, and both are removed.
                i--;
            }
        }
        mainActivity.deviceAdapter.notifyDataSetChanged();
        // Drops every pending rescanHandler message first, so only the single rescanRunnable
        // posted below is queued.
        mainActivity.rescanHandler.removeCallbacksAndMessages(null);
        mainActivity.scanLeDevices(false);
        //1秒后重新扫描
        LogUtil.e(MainActivity.TAG, "1\u79d2\u540e\u91cd\u65b0\u626b\u63cf stopScanHandler:myDevices.clear()");
        mainActivity.rescanHandler.postDelayed(mainActivity.rescanRunnable, 1000);
        // Checked after the removal, so a list that held only unpaired devices ends empty here and
        // disables the button.
        if (mainActivity.devices.size() == 0 && !mainActivity.syncing) {
            mainActivity.pairingButton.setBackgroundResource(R.drawable.pairing_bg_off);
            mainActivity.pairingButton.setTextColor(mainActivity.getResources().getColor(R.color.pairing_white_off));
            mainActivity.pairingButton.setText(R.string.Pairing);
            mainActivity.pairingButton.setEnabled(false);
        }
    }
}
