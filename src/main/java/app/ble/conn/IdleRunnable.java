/*
 * Runnable holding the BaseConnService3 it was built for; its run method has an empty body.
 */
package app.ble.conn;

public class IdleRunnable implements Runnable {
	public final BaseConnService3 service;

	public IdleRunnable(BaseConnService3 service) {
		this.service = service;
	}
	@Override
    public void run() {
	}
}
