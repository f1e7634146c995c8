/*
 * Runnable that does nothing when run; it only keeps a service reference.
 */
package app.ble.conn;

public class NoOpTask implements Runnable {
    public final BaseConnService service;

    public NoOpTask(BaseConnService service) {
        this.service = service;
    }

    @Override
    public void run() {

    }
}
