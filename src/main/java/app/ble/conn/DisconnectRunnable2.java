/*
 * Disconnects the service only while its connState is still 1, which abandons a discovery that has
 * not finished.
 */
package app.ble.conn;

final class DisconnectRunnable2 implements Runnable {
    private final BaseConnService5 service;

    DisconnectRunnable2(BaseConnService5 service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.connState == 1) {
            service.disconnect();
        }
    }
}
