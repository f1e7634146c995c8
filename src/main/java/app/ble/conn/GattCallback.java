/*
 * Drives the connection state of the BaseConnService it is built with. A connect starts service
 * discovery, sets state 1 and arms a 5 s timeout. Successful discovery sets state 2, enables
 * notifications and starts follow-up work on a new thread. A disconnect or status 133 resets state
 * and schedules a retry. Read and notified characteristic values go to processCharacteristic, and
 * discovery, disconnects and data are reported through broadcasts.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import app.seiko.log.LogUtil;
import app.log.LogFormatter;

public class GattCallback extends BluetoothGattCallback {
    public final BaseConnService service;

    public GattCallback(BaseConnService service) {
        this.service = service;
    }
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // Stores the magnitude in the shared BaseConnService.lastRssi; this answers the
        // readRemoteRssi request made after discovery.
        BaseConnService.lastRssi = Math.abs(rssi);
    }
    /**
     * Branch order matters: STATE_CONNECTED is checked first, so status 133 is handled as an error
     * only when the new state is not connected.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("已连接 onConnectionStateChange："), "TAG");
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            LogUtil.v(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "---Connected to GATT server."+"   status"+status+"   "+"newState:"+newState);
            LogUtil.v(service.getLogTag(), LogFormatter.newBuilder("---Attempting to start service discovery:").append(service.getBluetoothGatt().discoverServices()).toString());
            // Attempts to discover services after successful connection.
            service.connectionState = 1;
            // If services are not discovered within 5 s, timeoutRunnable runs;
            // onServicesDiscovered and the disconnect branch cancel it.
            service.timeoutHandler.postDelayed(service.timeoutRunnable, 5000);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133) {
            LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "----disconnected from GATT server.");
            final String intentAction = service.getText(17, gatt);
            service.connectionState = 0;
            service.broadcastDataList(intentAction, null, null);
            if (service.reconnectHandler != null) {
                service.reconnectHandler.removeCallbacks(service.reconnectRunnable);
            }
            if (service.timeoutHandler != null) {
                service.timeoutHandler.removeCallbacks(service.timeoutRunnable);
            }
            // A user disconnect tears the GATT down and stops the service with no retry. Otherwise
            // a retry follows in 2 s, unless sendConnectOrderBroadcast handed the reconnect to the
            // app.
            if (service.isUserDisconnect()) { // 用户手动断开连接
                service.disconnect();
                service.close();
                service.stopSelf();
            } else if (!service.sendConnectOrderBroadcast()) {
                LogUtil.v(service.getLogTag(), LogFormatter.newBuilder("isUserDisconnect:").append(service.isUserDisconnect()).toString());
                //  尝试重连
                service.reconnectHandler.postDelayed(service.reconnectRunnable, 2000);
            }
        } else if (status == 133) {
            // When a GATT was held, close resets state to 0, so the later ReconnectTask goes
            // through reconnectOrStop and opens a fresh GATT.
            service.close();
            LogUtil.v(service.getLogTag(), "status == 133");
            service.reconnectHandler.postDelayed(service.reconnectRunnable, service.randomizeDelay(15000));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // 跟指定的设备已建立连接（或者超时时间到，或者设备断开），并获取到设备可用的服务（包括服务、特征、描述符）列表，
        // 即可开始与设备通信（如开启服务、发送指令、传递数据、执行动作指令等），除此之外，操作设备之前需要先检查，搜索到的服务是否为期望的指定服务
        super.onServicesDiscovered(gatt, status);
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("发现服务 onServicesDiscovered："), "TAG");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "onServicesDiscovered.");
            if (service.timeoutHandler != null) {
                service.timeoutHandler.removeCallbacks(service.timeoutRunnable);
            }
            // State 2 ends ReconnectTask's loop and makes onStartCommand ignore later start
            // requests.
            service.connectionState = 2;
            // idleTask is a NoOpTask, so nothing happens when these 6 minutes elapse.
            service.handler.postDelayed(service.idleTask, 6 * 60 * 1000);
            // 处理特征通知和属性
            boolean enableNotificationSupported = service.enableNotifications(gatt);
            // Disconnecting leads back to onConnectionStateChange, which resets state to 0 and,
            // unless the user disconnected, schedules a retry.
            if (!enableNotificationSupported) {
                LogFormatter.logWithTag(service, new StringBuilder(), "_BaseConn", "Device is not supported");
                service.disconnect();
                return;
            }
            if (service.getBluetoothGatt() != null) {
                service.getBluetoothGatt().readRemoteRssi();
            }
            // startAfterDiscovery runs on its own thread, so it may overlap with the success
            // broadcast below.
            new Thread(new DiscoveryThreadTask(this)).start();
            // 发送广播，告知服务发现成功，并且处于连接状态
            service.broadcastDataList(service.getText(18, gatt), null, gatt);
        } else {
            LogUtil.e(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "onServicesDiscovered received:" + status);

            // restartBluetooth posts ReconnectTask at once; with state still 1 it calls connect()
            // again on the held GATT.
            service.restartBluetooth();
        }
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("获取数据 onCharacteristicRead："), "TAG");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("已连上设备的名称BaseConn1 Read："), "TAG");

            service.processCharacteristic(service.getText(19, gatt), characteristic, gatt);
            LogFormatter.logVerboseWithTag(service, new StringBuilder(), "_BaseConn", "----onCharacteristicRead GATT_SUCCESS.");
        } else {
            LogUtil.e(LogFormatter.appendPrefixed(service, new StringBuilder(), "_BaseConn"), "onCharacteristicRead received:" + status);
        }
    }
    /**
     * Notifications and reads both go through processCharacteristic with the same getText(19,
     * gatt) action, so receivers cannot tell them apart by action.
     */
    @Override
    // 收到远端设备传过来的数据
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String tag = service.getLogTag();
        LogFormatter.logGattDevice(gatt, LogFormatter.newBuilder("状态改变（获取数据）onCharacteristicChanged："), tag);
        service.processCharacteristic(service.getText(19, gatt), characteristic, gatt);
    }
}
