/*
 * Runs the service's startAfterDiscovery on a separate thread once GATT services are discovered.
 */
package app.ble.conn;

public class DiscoveryThreadTask implements Runnable {
    public final GattCallback callback;

    public DiscoveryThreadTask(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.startAfterDiscovery();
    }
}
