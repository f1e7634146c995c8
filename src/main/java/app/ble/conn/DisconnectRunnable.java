package app.ble.conn;

// disconnects when the connection is still pending after the timeout
	public class DisconnectRunnable implements Runnable {
		public final BaseConnService3 service;



		public DisconnectRunnable(BaseConnService3 service) {
			this.service = service;

		}

		@Override
		public void run() {
			// Acts only while the state is still 1; later states leave the link alone.
			if (BaseConnService3.getConnectionState(service) == 1) {

				service.disconnect();
			}
		}
	}
