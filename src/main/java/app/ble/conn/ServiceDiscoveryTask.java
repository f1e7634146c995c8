/*
 * Runs startAfterDiscovery on the new thread that GattCallback2 starts once notifications are
 * enabled.
 */
package app.ble.conn;

public class ServiceDiscoveryTask implements Runnable {

  public final GattCallback2 gattCallback;

  public ServiceDiscoveryTask(final GattCallback2 gattCallback) {
    this.gattCallback = gattCallback;
  }

  @Override
  public void run() {
    this.gattCallback.service.startAfterDiscovery();
  }
}
