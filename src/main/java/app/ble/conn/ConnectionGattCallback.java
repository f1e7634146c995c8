/*
 * Receives Android GATT events for one BaseConnService3 and drives its connection state through
 * the service's fields and handlers. A connect sets connectionState to 1, starts discovery and
 * arms a 5 second connectTimeoutRunnable; a successful discovery cancels that timer, sets state 2,
 * arms idleRunnable, enables notifications and starts follow-up work on a new thread. A disconnect
 * broadcasts, cancels pending timers, and then either stops the service or schedules
 * reconnectRunnable. Characteristic data from notifications and reads goes to
 * receiveCharacteristic.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import app.log.LogFormatter;
import app.seiko.log.LogUtil;


/**
 *  蓝牙响应
 */
public class ConnectionGattCallback extends BluetoothGattCallback {
		public final BaseConnService3 service;

		public ConnectionGattCallback(BaseConnService3 service) { super();
			this.service = service;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			LogFormatter.logGattDevice(gatt,new StringBuilder().append("已连接 onConnectionStateChange："), "TAG");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtil.verbose(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "---Connected to GATT server.   status"+status+"   newState:"+newState);
				// Attempts to discover services after successful connection.
				LogUtil.verbose(service.getLogTag(), new StringBuilder().append("---Attempting to start service discovery:")
						.append(service.getBluetoothGatt().discoverServices()).toString());
				service.connectionState = 1;
				// This timer is removed by a successful discovery or by a disconnect; otherwise
				// connectTimeoutRunnable runs while the state is still 1.
				service.connectHandler.postDelayed(service.connectTimeoutRunnable ,5000);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133) {
				LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "----disconnected from GATT server.");

				String action = service.getText(17, gatt);
				service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
				service.broadcastData(action, null, null);

				// Pending reconnect and connect-timeout callbacks are removed first, so only the
				// code below decides whether another attempt is queued.
				if (service.reconnHandler != null)
					service.reconnHandler.removeCallbacks(service.reconnectRunnable);
				if (service.connectHandler != null )
					service.connectHandler.removeCallbacks(service.connectTimeoutRunnable);


				// When the user asked to disconnect, the GATT is torn down and the service stops
				// itself, with no retry.
				if (service.isUserDisconnect()) {
					service.disconnect();
					service.close();
					service.stopSelf();//终止自己
					
				}

				else {
					// When sendConnectOrder returns true, the reconnect is left to that
					// broadcast's receiver and nothing is posted here.
					if(service.sendConnectOrder()){
						return;//取消操作
					}
					LogUtil.verbose(service.getLogTag(), new StringBuilder().append("isUserDisconnect:").append(service.isUserDisconnect()).toString());
					
					// Otherwise the retry runs after a fixed 2000 ms.
					service.reconnHandler.postDelayed(service.reconnectRunnable, 2000);
				}
			} else if (status == 133)
			{
                // Any state other than connected with status 133 ends here: the GATT is closed and
                // the retry waits computeConnTime(15000) ms.
                service.close();
				LogUtil.verbose(service.getLogTag(), "status == 133");
                service.reconnHandler.postDelayed(service.reconnectRunnable, service.computeConnTime(15000));
            }
		
		}
 
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			LogFormatter.logGattDevice(gatt, new StringBuilder().append("发现服务 onServicesDiscovered："), "TAG");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "onServicesDiscovered.");
				if (service.connectHandler != null)
					service.connectHandler.removeCallbacks(service.connectTimeoutRunnable);

				// State 2 marks discovered services; ReconnectCheckRunnable stops retrying when it
				// sees this value.
				service.connectionState = 2;
				// 60 * 1000 * 6 = 360000 ms, so idleRunnable runs six minutes after discovery
				// unless it is removed.
				service.handler.postDelayed(service.idleRunnable, 60 * 1000  *6);
				// Only when notifications are enabled is RSSI read, the deferred start launched
				// and the getText(18, gatt) action broadcast with the gatt; otherwise the link is
				// dropped.
				if (service.enableNotifications(gatt)) {
					if (service.getBluetoothGatt() !=null) service.getBluetoothGatt().readRemoteRssi();
					
					// startAfterDiscovery runs on its own thread, off the thread that delivers
					// this callback.
					new Thread(new DeferredCallRunnable(this)).start();
					service.broadcastData(service.getText(18, gatt), null, gatt);
				} else {
					LogFormatter.logWithTag(service, new StringBuilder(), "_BaseConn", "Device is not supported");
					service.disconnect();
				}
			} else {
				LogUtil.error(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "onServicesDiscovered received:" + status);
				// A failed discovery status hands recovery to restartConnection.
				service.restartConnection();
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);

			String logTag = service.getLogTag();
			LogFormatter.logGattDevice(gatt, new StringBuilder().append("状态改变（获取数据）onCharacteristicChanged："), logTag);
			// Notifications and successful reads both use the getText(19, gatt) action, so
			// receivers cannot tell them apart by action.
			service.receiveCharacteristic(service.getText(19, gatt), characteristic, gatt);
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			LogFormatter.logGattDevice(gatt, new StringBuilder().append("获取数据 onCharacteristicRead："), "TAG");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogFormatter.logGattDevice(gatt, new StringBuilder().append("已连上设备的名称BaseConn1 Read："), "TAG");
				service.receiveCharacteristic(service.getText(19, gatt), characteristic, gatt);
				LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "----onCharacteristicRead GATT_SUCCESS.");
			} else {
				LogUtil.error(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "onCharacteristicRead received:" + status);
			}
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// The absolute value is stored, so -70 dBm becomes 70; rssi is static, so every
			// BaseConnService3 instance shares it.
			BaseConnService3.rssi = Math.abs(rssi);
		}

	}
