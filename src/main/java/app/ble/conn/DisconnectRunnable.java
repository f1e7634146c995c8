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
			if (service.connectionState == 1) {

				service.disconnect();
			}
		}
	}
