/*
 * Sends one app-wide broadcast asking for a connection to every device; the activity serves only
 * as the context that sends it.
 */
package app.alarm;

import android.content.Intent;

import com.spark.reac.seikoclock_b01.MainActivity;

/**
 * Broadcasts the order to connect all devices.
 */
public class ConnectAllRunnable implements Runnable {
    public final MainActivity mainActivity;

    public ConnectAllRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        Intent broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_ALL");
        mainActivity.sendBroadcast(broadcastIntent);
    }
}
