/*
 * Calls startAfterDiscovery on the callback's service; BleGattCallback starts it on a new thread.
 */
package app.ble.conn;

final class DiscoveryWorkerRunnable implements Runnable {
    private final BleGattCallback callback;

    DiscoveryWorkerRunnable(BleGattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.startAfterDiscovery();
    }
}
