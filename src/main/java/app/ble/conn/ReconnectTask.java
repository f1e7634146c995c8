/*
 * Retry step run on reconnectHandler. It stops once connectionState equals
 * BluetoothProfile.STATE_CONNECTED (2, the services-discovered value); otherwise it retries and
 * reposts itself 15 to 45 s later.
 */
package app.ble.conn;

import android.bluetooth.BluetoothProfile;

import app.seiko.log.LogUtil;

public class ReconnectTask implements Runnable {
    public final BaseConnService service;

    public ReconnectTask(BaseConnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.reconnectHandler.removeCallbacks(service.reconnectRunnable);

        if (service.connectionState == BluetoothProfile.STATE_CONNECTED)
            return;
        // State 1 reuses the held GATT through connectDevice; state 0 tears down and reconnects
        // through reconnectOrStop.
        if (service.connectionState == 1) {
            LogUtil.v(service.getLogTag(), "connect:reConnRun");
            service.connectDevice(service.deviceAddress);
            service.reconnectHandler.postDelayed(service.reconnectRunnable, service.randomizeDelay(15000));
        } else {
            BaseConnService.reconnectOrStop(service);

            service.reconnectHandler.postDelayed(service.reconnectRunnable, service.randomizeDelay(15000));
        }
    }
}
