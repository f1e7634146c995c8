/*
 * Empties the activity's shared list of found devices, logs that it did so, then tells the list
 * adapter to redraw.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;
import app.seiko.log.LogUtil;

public class ClearDevicesRunnable implements Runnable {
    public final MainActivity mainActivity;

    public ClearDevicesRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        LogUtil.error(MainActivity.TAG, "handler_10s:myDevices.clear()");
        mainActivity.devices.clear();
        // The adapter is notified after the clear so the list view redraws from the emptied list.
        mainActivity.deviceAdapter.notifyDataSetChanged();
    }
}
