/*
 * Runnable that disconnects the service only while connectionState is 1, the value GattCallback2
 * sets on connect.
 */
package app.ble.conn;

public class DisconnectTask implements Runnable {

  public final BaseConnService2 service;

  public DisconnectTask(final BaseConnService2 service) {
    this.service = service;
  }

  @Override
  public void run() {
    if (this.service.connectionState == 1) {
      this.service.disconnect();
    }
  }
}
