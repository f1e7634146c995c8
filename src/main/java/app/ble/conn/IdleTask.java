/*
 * Runnable whose run does nothing, so posting it has no effect when it fires.
 */
package app.ble.conn;

public class IdleTask implements Runnable {

  public final BaseConnService2 service;

  public IdleTask(final BaseConnService2 service) {
    this.service = service;
  }

  @Override
  public void run() {
    // Does nothing.
  }


}
