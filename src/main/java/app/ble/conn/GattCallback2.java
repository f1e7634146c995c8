/*
 * Receives GATT events and moves the service's connectionState through three values: 1 after a
 * connect, 2 once services are discovered, and 0 after a disconnect. A connect starts discovery
 * with a 5 s timeout. Successful discovery cancels that timeout, arms a six-minute task, enables
 * notifications and starts post-discovery work on its own thread. A disconnect clears timers and
 * then either shuts the service down or schedules a reconnect, while status 133 closes and
 * reconnects after a randomized delay. Characteristic data that changes or is read goes to
 * processCharacteristic with the text for key 19.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import app.seiko.log.LogUtil;
import app.log.LogFormatter;

public class GattCallback2 extends BluetoothGattCallback {

  public final BaseConnService2 service;

  public GattCallback2(final BaseConnService2 service) {
    this.service = service;
  }

  @Override
  public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt,
      final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
    super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
    final String logTag = this.service.getLogTag();
    LogFormatter.logGattDevice(bluetoothGatt, new StringBuilder("状态改变（获取数据）onCharacteristicChanged："), logTag);
    // Each notification is passed on with the text for key 19 as its action.
    this.service
        .processCharacteristic(this.service.getText(19, bluetoothGatt), bluetoothGattCharacteristic,
            bluetoothGatt);
  }

  @Override
  public void onCharacteristicRead(final BluetoothGatt bluetoothGatt,
      final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
    super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
    LogFormatter.logGattDevice(bluetoothGatt, new StringBuilder("获取数据 onCharacteristicRead："), "TAG");
    // A failed read is only logged and its data is not passed on.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      LogFormatter.logGattDevice(bluetoothGatt, new StringBuilder("已连上设备的名称BaseConn1 Read："), "TAG");
      this.service
          .processCharacteristic(this.service.getText(19, bluetoothGatt), bluetoothGattCharacteristic,
              bluetoothGatt);
      LogFormatter.logVerboseWithTag(this.service, new StringBuilder(), "_BaseConn", "----onCharacteristicRead GATT_SUCCESS.");
    } else {
      LogUtil.error(
          LogFormatter.appendPrefixed(this.service, new StringBuilder(), "_BaseConn"),"onCharacteristicRead received:" + status);
    }
  }

  @Override
  public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status,
      final int newState) {
    super.onConnectionStateChange(bluetoothGatt, status, newState);
    LogFormatter.logGattDevice(bluetoothGatt, new StringBuilder("已连接 onConnectionStateChange："), "TAG");
    // Connected is tested first, so a connect event is handled here even when its status is 133.
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      LogUtil.verbose(LogFormatter.appendPrefixed(this.service, new StringBuilder(), "_BaseConn"),"---Connected to GATT server.   status" + status + "   newState:" + newState);
      // discoverServices is called while this log message is built, so removing the log line would
      // also stop discovery from starting.
      LogUtil.verbose(this.service.getLogTag(),"---Attempting to start service discovery:" + this.service.getBluetoothGatt().discoverServices());
      this.service.connectionState = 1;
      // discoverTimeoutRunnable fires if onServicesDiscovered has not removed it within 5 s.
      this.service.discoverHandler
          .postDelayed(this.service.discoverTimeoutRunnable, 5000L);
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133) {
      LogFormatter.logVerboseWithTag(this.service, new StringBuilder(), "_BaseConn", "----disconnected from GATT server.");
      final String action = this.service.getText(17, bluetoothGatt);
      this.service.connectionState = 0;
      this.service.broadcastValues(action, null, null);
      // Both timers are cleared so that no reconnect or discovery timeout fires after this
      // disconnect.
      if (this.service.reconnHandler != null) {
        this.service.reconnHandler.removeCallbacks(this.service.reconnectRunnable);
      }
      if (this.service.discoverHandler != null) {
        this.service.discoverHandler.removeCallbacks(this.service.discoverTimeoutRunnable);
      }
      // A user disconnect tears the service down. Otherwise a reconnect is posted after 2 s only
      // when sendConnectOrder returns false.
      if (this.service.isUserDisconnect()) {
        this.service.disconnect();
        this.service.close();
        this.service.stopSelf();
      } else if (!this.service.sendConnectOrder()) {
        LogUtil.verbose(this.service.getLogTag(),"isUserDisconnect:" + this.service.isUserDisconnect());
        this.service.reconnHandler
            .postDelayed(this.service.reconnectRunnable, 2000L);
      }
    } else if (status == 133) {
      this.service.close();
      LogUtil.verbose(this.service.getLogTag(),"status == 133");
      this.service.reconnHandler.postDelayed(this.service.reconnectRunnable,
          this.service.randomizeDelay(15000));
    }
  }

  @Override
  public void onReadRemoteRssi(final BluetoothGatt bluetoothGatt, final int rssi,
      final int status) {
    super.onReadRemoteRssi(bluetoothGatt, rssi, status);
    // Stored as a magnitude whatever the status, e.g. -67 becomes 67.
    BaseConnService2.lastRssi = Math.abs(rssi);

  }

  @Override
  public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int status) {
    super.onServicesDiscovered(bluetoothGatt, status);
    LogFormatter.logGattDevice(bluetoothGatt, new StringBuilder("发现服务 onServicesDiscovered："), "TAG");
    if (status == BluetoothGatt.GATT_SUCCESS) {
      LogFormatter.logVerboseWithTag(this.service, new StringBuilder(), "_BaseConn", "onServicesDiscovered.");
      if (this.service.discoverHandler != null) {
        this.service.discoverHandler.removeCallbacks(this.service.discoverTimeoutRunnable);
      }
      // State 2 is set before notifications are enabled, so from here on ReconnectTask2 returns
      // without acting.
      this.service.connectionState = 2;
      // Fires after 360000 ms, which is six minutes.
      this.service.handler.postDelayed(this.service.idleTimeoutRunnable,
          360000L);
      // A false result disconnects. On success, the RSSI read, the startAfterDiscovery thread and
      // the key 18 broadcast are started in that order.
      if (!this.service.enableNotification(bluetoothGatt)) {
        LogFormatter.logWithTag(this.service, new StringBuilder(), "_BaseConn", "Device is not supported");
        this.service.disconnect();
      } else {
        if (this.service.getBluetoothGatt() != null) {
          this.service.getBluetoothGatt().readRemoteRssi();
        }
        new Thread(new ServiceDiscoveryTask(this)).start();
        this.service.broadcastValues(this.service.getText(18, bluetoothGatt), null, bluetoothGatt);
      }
    } else {
      LogUtil.error(LogFormatter.appendPrefixed(this.service, new StringBuilder(), "_BaseConn"),"onServicesDiscovered received:" + status);
      // A failed discovery restarts Bluetooth instead of retrying discovery.
      this.service.restartBluetooth();
    }
  }
}
