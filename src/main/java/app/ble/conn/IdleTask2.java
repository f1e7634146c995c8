/*
 * Runnable that holds the BaseConnService4 passed to its constructor.
 */
package app.ble.conn;

public class IdleTask2 implements Runnable {
    public final BaseConnService4 service;

    public IdleTask2(BaseConnService4 baseConnService4) {
        this.service = baseConnService4;
    }

    @Override
    public void run() {
    }
}
