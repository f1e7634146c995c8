/*
 * Runnable that GattCallback3 starts on a new thread to call its service's startAfterDiscovery
 * after discovery succeeds.
 */
package app.ble.conn;

public class GattCallbackRunnable implements Runnable {
    public final GattCallback3 gattCallback;

    public GattCallbackRunnable(GattCallback3 gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        this.gattCallback.service.startAfterDiscovery();
    }
}
