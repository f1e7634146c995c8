/*
 * Runnable that disconnects its BaseConnService4 only when that service's connectionState is 1 at
 * run time; other states are left alone.
 */
package app.ble.conn;

public class DisconnectTask2 implements Runnable {
    public final BaseConnService4 service;

    public DisconnectTask2(BaseConnService4 baseConnService4) {
        this.service = baseConnService4;
    }

    @Override
    public void run() {
        if (this.service.connectionState == 1) {
            this.service.disconnect();
        }
    }
}
