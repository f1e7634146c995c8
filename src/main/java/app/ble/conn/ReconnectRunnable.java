/*
 * Retry task for BaseConnService4: each run first cancels queued copies of the retry, stops at
 * state 2, and otherwise reconnects and reposts itself after computeRandomDelay(15000).
 */
package app.ble.conn;

import app.seiko.log.LogUtil;

public class ReconnectRunnable implements Runnable {
    public final BaseConnService4 service;

    public ReconnectRunnable(BaseConnService4 service) {
        this.service = service;
    }

    /**   重连
     *
     */
    @Override
    public void run() {
        this.service.reconnHandler.removeCallbacks(this.service.reconnRunnable);
        if (this.service.connectionState == 2) {       //已连接上
            return;
        } else if (this.service.connectionState == 1) {
            LogUtil.v(this.service.getLogTag(), "connect:reConnRun");
            this.service.connect4(this.service.deviceAddress);          //重新连接设备
            this.service.reconnHandler.postDelayed(this.service.reconnRunnable, service.computeRandomDelay(15000));
            return;
        } else {
            BaseConnService4.reconnect(this.service);
            this.service.reconnHandler.postDelayed(this.service.reconnRunnable, service.computeRandomDelay(15000));
        }
    }
}
