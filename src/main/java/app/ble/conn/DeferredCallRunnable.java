/*
 * Runnable that calls startAfterDiscovery on the callback's service; ConnectionGattCallback runs
 * it on a new thread.
 */
package app.ble.conn;

public class DeferredCallRunnable implements Runnable {

		public final ConnectionGattCallback callback;

		public DeferredCallRunnable(ConnectionGattCallback connectionGattCallback) {
			this.callback = connectionGattCallback;
		}

		@Override
		public void run() {
			callback.service.startAfterDiscovery();
		}

}
