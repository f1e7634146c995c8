/*
 * Posted six minutes after service discovery; running it has no effect.
 */
package app.ble.conn;

final class IdleRunnable2 implements Runnable {
    private final BaseConnService5 service;

    IdleRunnable2(BaseConnService5 service) {
        this.service = service;
    }

    @Override
    public void run() {
    }
}
