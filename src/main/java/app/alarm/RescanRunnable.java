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
        // Addresses are reloaded before the scan starts, so the scan sees the current list.
        mainActivity.reloadDeviceAddresses(true);
        MainActivity.requestScan(mainActivity, true);
        if (mainActivity.devices.size() == 0 && !mainActivity.syncing) {
            MainActivity.getPairingButton(mainActivity).setBackgroundResource(R.drawable.pairing_bg_off);
            MainActivity.getPairingButton(mainActivity).setTextColor(mainActivity.getResources().getColor(R.color.pairing_white_off));
            MainActivity.getPairingButton(mainActivity).setText(R.string.Pairing);
            MainActivity.getPairingButton(mainActivity).setEnabled(false);
        }
        // Schedules scanRunnable 10 000 ms from now, after the button state is settled.
        mainActivity.scanHandler.postDelayed(mainActivity.scanRunnable, 10000);
    }
}
