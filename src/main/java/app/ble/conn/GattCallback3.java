/*
 * Routes GATT events for a BaseConnService4 and moves its connectionState: 0 after a disconnect, 1
 * once connected with discovery requested, and 2 once services are found. A connect starts service
 * discovery, guarded by a 5000 ms timeout. Successful discovery cancels that timeout, schedules
 * the idle task, enables notifications and starts the post-discovery work. Notifications and
 * successful reads both go to processCharacteristic under the same action. Disconnects cancel
 * pending tasks and then either stop the service, hand off to the Android 6.0 path or schedule a
 * retry; status 133 closes the GATT and retries after a computed delay.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import app.log.LogFormatter;
import app.seiko.log.LogUtil;

public class GattCallback3 extends BluetoothGattCallback {

    public final BaseConnService4 service;

    /**
     * 构造方法
     * @param service
     */
    public GattCallback3(BaseConnService4 service) {
        super();
        this.service = service;
    }

    /**
     *
     * @param gatt
     * @param characteristic
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("状态改变（获取数据）onCharacteristicChanged："), service.getLogTag());
        service.processCharacteristic(service.getText(19, gatt), characteristic, gatt);
    }
    /**
     * 获取数据
     * @param gatt
     * @param characteristic
     * @param status
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("获取数据 onCharacteristicRead："), "TAG");
        // A failed read is only logged, and no data is passed on.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogFormatter.logGattDevice(gatt,LogFormatter.newBuilder("已连上设备的名称BaseConn1 Read："), "TAG");
            service.processCharacteristic(service.getText(19, gatt), characteristic, gatt);
            LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "----onCharacteristicRead GATT_SUCCESS.");
        } else {
            LogUtil.e(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "onCharacteristicRead received:" + status);
        }
    }

    /**
     * 发现服务
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("发现服务 onServicesDiscovered："), "TAG");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "onServicesDiscovered.");
                // Removing the timeout first stops it from running on a connection whose discovery
                // has already succeeded.
                if (service.discoveryHandler != null) {
                    service.discoveryHandler.removeCallbacks(service.discoveryTimeout);
                }
                service.connectionState = 2;
                // idleTask runs 360000 ms, that is six minutes, after discovery.
                service.handler.postDelayed(service.idleTask, 360000L);
                if (service.enableNotifications(gatt)) {
                    if (service.getBluetoothGatt() != null) {
                        // The result arrives in onReadRemoteRssi.
                        service.getBluetoothGatt().readRemoteRssi();
                    }
                    // startAfterDiscovery runs on its own thread, off the GATT callback thread.
                    new Thread(new GattCallbackRunnable(this)).start();
                    service.broadcastGattData(service.getText(18, gatt), null, gatt);
                    return;
                }
                LogFormatter.logWithTag(service, new StringBuilder(), "_BaseConn", "Device is not supported");
                service.disconnect();
                return;
            }
            LogUtil.e(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "onServicesDiscovered received:" + status);
            // A failed discovery goes to restartConnection.
            service.restartConnection();

    }



    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // RSSI is a negative dBm value, so only its magnitude is kept; for example, -70 becomes
        // 70.
        BaseConnService4.lastRssi = Math.abs(rssi);
    }

    /**
     * 连接更新
     * @param gatt
     * @param status
     * @param newState
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("已连接 onConnectionStateChange："), "TAG");
        if (newState == BluetoothProfile.STATE_CONNECTED) {   //已连接
            LogUtil.v(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "---Connected to GATT server.   status" + status + "   newState:" + newState);
            // discoverServices() is called inside this log statement, so removing the log would
            // also stop discovery.
            LogUtil.v(service.getLogTag(), LogFormatter.newBuilder("---Attempting to start service discovery:").append(service.getBluetoothGatt().discoverServices()).toString());
            service.connectionState = 1;
            // discoveryTimeout runs after 5000 ms unless onServicesDiscovered removes it first.
            service.discoveryHandler.postDelayed(service.discoveryTimeout, 5000L);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133) {     //未连接
            LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "----disconnected from GATT server.");
            String action = service.getText(17, gatt);
            service.connectionState = 0;
            service.broadcastGattData(action, null, null);//发送广播信息
            if (service.reconnHandler != null) {
                service.reconnHandler.removeCallbacks(service.reconnRunnable);
            }
            if (service.discoveryHandler != null) {
                service.discoveryHandler.removeCallbacks(service.discoveryTimeout);
            }
            // A user disconnect closes the GATT and stops the service without any retry.
            if (service.isUserDisconnect()) {   //用户手动断开连接
                service.disconnect();
                service.close();
                service.stopSelf();
            } else {
                // When the Android 6.0 path takes over reconnecting, no local retry is posted.
                if (service.sendAndroid6ConnectOrder()) {   //  android6重连
                    return;
                }
                LogUtil.v(service.getLogTag(), "isUserDisconnect:" + service.isUserDisconnect());
                service.reconnHandler.postDelayed(service.reconnRunnable, 2000L);
            }
        } else if (status == 133) {
            service.close();
            LogUtil.v(service.getLogTag(), "status == 133");
            service.reconnHandler.postDelayed(service.reconnRunnable, service.computeRandomDelay(15000));
        }
    }

}
