/*
 * A GATT callback bound to a BaseConnService5 that moves its connState through 0, 1 and 2 and
 * drives its retry timers. On connect it starts discovery, sets the state to 1 and posts a 5 s
 * timeout. A successful discovery cancels that timeout, sets 2, schedules idleRunnable, enables
 * notifications, reads RSSI, runs startAfterDiscovery on a new thread and broadcasts. Disconnects
 * and status 133 cancel or reschedule reConnRunnable, and both reads and notifications go through
 * processCharacteristic with action code 19.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import app.log.LogFormatter;
import app.seiko.log.LogUtil;

class BleGattCallback extends BluetoothGattCallback {
    /**
     * Package-private so that DiscoveryWorkerRunnable can reach the service through this callback.
     */
    final BaseConnService5 service;

    BleGattCallback(BaseConnService5 service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        LogFormatter.logGattDevice(gatt,
                LogFormatter.newBuilder("已连接 onConnectionStateChange："),
                "TAG");
        // Discovery starts, the state becomes 1 and a 5 s timeout is posted;
        // onServicesDiscovered or a disconnect cancels that timeout.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            LogUtil.verbose(LogFormatter.appendPrefixed(this.service, new StringBuilder(), "_BaseConn"),
                    "---Connected to GATT server.   status" + status + "   newState:" + newState);
            LogUtil.verbose(this.service.getLogTag(),
                    LogFormatter.newBuilder("---Attempting to start service discovery:")
                            .append(this.service.getGatt().discoverServices()).toString());
            this.service.connState = 1;
            this.service.delayHandler.postDelayed(this.service.timeoutRunnable, 5000);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133) {
            LogFormatter.logVerboseWithTag(this.service, new StringBuilder(), "_BaseConn",
                    "----disconnected from GATT server.");
            String action = this.service.getText(17, gatt);
            this.service.connState = 0;
            this.service.broadcastData(action, null, null);
            // Both the pending retry and the discovery timeout are removed first, so only the path
            // chosen below schedules anything.
            if (this.service.reconnHandler != null) {
                this.service.reconnHandler.removeCallbacks(this.service.reConnRunnable);
            }
            if (this.service.delayHandler != null) {
                this.service.delayHandler.removeCallbacks(this.service.timeoutRunnable);
            }
            // There are three outcomes: when isUserDisconnect is true, tear down and stop the
            // service; when the connect order was broadcast, leave it to the receiver; otherwise
            // retry after 2 s.
            if (this.service.isUserDisconnect()) {
                this.service.disconnect();
                this.service.close();
                this.service.stopSelf();
            } else if (this.service.broadcastConnectOrder()) {
                // The receiver of that broadcast takes over the reconnect, so no local retry is
                // posted.
                return;
            } else {
                LogUtil.verbose(this.service.getLogTag(),
                        LogFormatter.newBuilder("isUserDisconnect:")
                                .append(this.service.isUserDisconnect()).toString());
                // This assumes reconnHandler already exists.
                this.service.reconnHandler.postDelayed(this.service.reConnRunnable, 2000);
            }
        } else if (status == 133) {
            this.service.close();
            LogUtil.verbose(this.service.getLogTag(), "status == 133");
            this.service.reconnHandler.postDelayed(this.service.reConnRunnable,
                    this.service.randomTime(15000));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        LogFormatter.logGattDevice(gatt,
                LogFormatter.newBuilder("发现服务 onServicesDiscovered："),
                "TAG");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogFormatter.logVerboseWithTag(this.service, new StringBuilder(), "_BaseConn", "onServicesDiscovered.");
            if (this.service.delayHandler != null) {
                this.service.delayHandler.removeCallbacks(this.service.timeoutRunnable);
            }
            this.service.connState = 2;
            // 360000 ms is six minutes.
            this.service.handler.postDelayed(this.service.idleRunnable, 360000);
            if (!this.service.enableNotification(gatt)) {
                LogFormatter.logWithTag(this.service, new StringBuilder(), "_BaseConn", "Device is not supported");
                // The resulting disconnect comes back through onConnectionStateChange and its
                // disconnected branch.
                this.service.disconnect();
                return;
            }
            if (this.service.getGatt() != null) {
                // The result arrives in onReadRemoteRssi.
                this.service.getGatt().readRemoteRssi();
            }
            // startAfterDiscovery runs on its own thread, off the binder callback thread.
            new Thread(new DiscoveryWorkerRunnable(this)).start();
            this.service.broadcastData(this.service.getText(18, gatt), null, gatt);
            return;
        }
        LogUtil.error(LogFormatter.appendPrefixed(this.service, new StringBuilder(), "_BaseConn"),
                "onServicesDiscovered received:" + status);
        // Any status other than GATT_SUCCESS restarts Bluetooth instead of marking the connection
        // ready.
        this.service.restartBluetooth();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        LogFormatter.logGattDevice(gatt,
                LogFormatter.newBuilder("获取数据 onCharacteristicRead："),
                "TAG");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogFormatter.logGattDevice(gatt,
                    LogFormatter.newBuilder("已连上设备的名称BaseConn1 Read："),
                    "TAG");
            String action = this.service.getText(19, gatt);
            this.service.processCharacteristic(action, characteristic, gatt);
            LogFormatter.logVerboseWithTag(this.service, new StringBuilder(), "_BaseConn",
                    "----onCharacteristicRead GATT_SUCCESS.");
            return;
        }
        LogUtil.error(LogFormatter.appendPrefixed(this.service, new StringBuilder(), "_BaseConn"),
                "onCharacteristicRead received:" + status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        LogFormatter.logGattDevice(gatt,
                LogFormatter.newBuilder("状态改变（获取数据）onCharacteristicChanged："),
                this.service.getLogTag());
        // Notifications use the same action code 19 as reads, so receivers get both through one
        // action.
        String action = this.service.getText(19, gatt);
        this.service.processCharacteristic(action, characteristic, gatt);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // Stored as an absolute value, so -70 becomes 70; the field is static and shared.
        BaseConnService5.lastRssi = Math.abs(rssi);
    }
}
