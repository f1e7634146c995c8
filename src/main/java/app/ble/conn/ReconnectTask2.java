/*
 * One reconnect step. It first removes its own pending post, then stops if connectionState is 2.
 * Otherwise it calls connect2 on the same address when the state is 1, or closeAndReconnect for
 * any other state. Both paths re-post it after randomizeDelay(15000), so it repeats until a pass
 * finds state 2 or its callbacks are removed.
 */
package app.ble.conn;

import app.seiko.log.LogUtil;

public class ReconnectTask2 implements Runnable {

  public final BaseConnService2 service;

  public ReconnectTask2(final BaseConnService2 service) {
    this.service = service;
  }

  @Override
  public void run() {
    this.service.reconnHandler.removeCallbacks(this.service.reconnectRunnable);
    if (this.service.connectionState == 2) {
      return;
    }
    if (this.service.connectionState == 1) {
      LogUtil.verbose(this.service.getLogTag(),"connect:reConnRun");
      this.service.connect2(this.service.deviceAddress);
      this.service.reconnHandler.postDelayed(this.service.reconnectRunnable,
          this.service.randomizeDelay(15000));
    } else {
      BaseConnService2.closeAndReconnect(this.service);
      this.service.reconnHandler.postDelayed(this.service.reconnectRunnable,
          this.service.randomizeDelay(15000));
    }
  }
}
