/*
 * Retry step for BaseConnService5 that reschedules itself on reconnHandler. Each run first removes
 * any queued copy, so only one stays pending. In state 2 it stops; in state 1 it calls connect5
 * again; otherwise it runs reconnect. Both paths other than state 2 then repost after
 * randomTime(15000).
 */
package app.ble.conn;

import app.seiko.log.LogUtil;

final class ReconnectRunnable2 implements Runnable {

    private final BaseConnService5 service;

    ReconnectRunnable2(BaseConnService5 service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.reconnHandler.removeCallbacks(this.service.reConnRunnable);
        if (this.service.connState == 2) {
            //do nothing
        } else if (this.service.connState == 1) {
            LogUtil.verbose(this.service.getLogTag(), "connect:reConnRun");
            this.service.connect5(this.service.deviceAddress);
            this.service.reconnHandler.postDelayed(this.service.reConnRunnable,
                    this.service.randomTime(15000));
        } else {
            // This path goes through reconnect, which closes the gatt first, or broadcasts a stop
            // if the service is destroyed.
            BaseConnService5.reconnect(this.service);
            this.service.reconnHandler.postDelayed(this.service.reConnRunnable,
                    this.service.randomTime(15000));
        }
    }
}
