/*
 * Reconnect step run on the service's reconnHandler: it stops once connectionState is 2, otherwise
 * retries and reposts reconnectRunnable after computeConnTime(15000).
 */
package app.ble.conn;

import app.seiko.log.LogUtil;

public class ReconnectCheckRunnable implements Runnable {

	public final BaseConnService3 service;

	public ReconnectCheckRunnable(BaseConnService3 service) {
		this.service = service;
	}

	@Override
	public void run() {
		// Any queued copy is removed first so that only one retry is pending after this run.
		service.reconnHandler.removeCallbacks(service.reconnectRunnable);
		if ((service.connectionState == 2 )) {
			return;
		}
		if (service.connectionState == 1) {
			LogUtil.verbose(service.getLogTag(), "connect:reConnRun");
			service.connect3(service.deviceAddress);
			service.reconnHandler.postDelayed(service.reconnectRunnable, service.computeConnTime(15000));
		} else {
			BaseConnService3.closeAndReconnect(service);
			service.reconnHandler.postDelayed(service.reconnectRunnable, service.computeConnTime(15000));
		}

	}
}
