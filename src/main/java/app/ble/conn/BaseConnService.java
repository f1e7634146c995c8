/*
 * Android service base that keeps one Bluetooth LE GATT connection to a device address and relays
 * its data as broadcasts. onStartCommand calls connectDevice and arms a randomized retry.
 * GattCallback moves connectionState from 0 to 1 to 2, while ReconnectTask retries on
 * reconnectHandler until state 2 or shutdown. Subclasses hold the BluetoothGatt through the
 * abstract accessors and supply UUIDs, broadcast actions and data handling through GattOperations.
 * Received bytes become unsigned ints that are broadcast and then passed to handleCharacteristic.
 */
package app.ble.conn;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.spark.reac.seikoclock_b01.MyApplication;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;

import java.util.ArrayList;
import java.util.UUID;

import app.seiko.log.LogUtil;
import app.log.LogFormatter;

public abstract class BaseConnService extends Service implements GattOperations{

    // 0: disconnected, 1: connected (discovering services), 2: services discovered
    public int connectionState = 0;

    /**
     * Standard Client Characteristic Configuration descriptor; enableNotifications writes to it.
     */
    public static String NOTIFY_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set only after connectDevice opens a new GATT; every retry path reconnects to this address.
     */
    public String deviceAddress;

    /**
     * Null until onStartCommand creates it, so retries can be posted only after a start command.
     */
    public Handler reconnectHandler;
    /**
     * Shared across instances and stores the absolute RSSI, so -60 dBm becomes 60.
     */
    public static int lastRssi = 100;

    public SharedPreferences prefs;

    /**
     * Set in onDestroy; reconnectOrStop reads it to choose between reconnecting and requesting a
     * stop.
     */
    public boolean destroyed;

    /**
     * GattCallback posts timeoutRunnable 5000 ms after connecting and removes it when services are
     * discovered or on disconnect; onDestroy also removes it.
     */
    public Handler timeoutHandler = new Handler();
    public Runnable timeoutRunnable = new DisconnectTask3(this);

    public abstract BluetoothGatt getBluetoothGatt();

    public abstract void setBluetoothGatt(BluetoothGatt bluetoothGatt);

    public abstract boolean isUserDisconnect();

    public final BluetoothGattCallback gattCallback = new GattCallback(this);

    public Handler handler = new Handler();
    public Runnable idleTask = new NoOpTask(this);

    /**
     * ReconnectTask removes its own pending copy before reposting itself.
     */
    public Runnable reconnectRunnable = new ReconnectTask(this);

    /**
     * Returns false, after logging, when no BluetoothManager or adapter is available; the manager
     * is cached, but the adapter is fetched on each call.
     */
    public boolean initBluetooth()
    {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE); // 获取服务
            if (bluetoothManager == null) {
                LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to obtain a BluetoothAdapter;");
            return false;
        }

        return true;
    }


    /**
     * Posts a retry at once; it needs reconnectHandler, so onStartCommand must have run first.
     */
    public void restartBluetooth(){
        LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Bluetooth restart   !!!");
        reconnectHandler.post(reconnectRunnable);
    }

    /**
     * Acts only when the release string is exactly 6.0. It then cancels the pending retry and
     * broadcasts a connect order with the address as an extra; the action is picked by matching
     * getLogTag against the five service class names. Returning true makes GattCallback skip its
     * own 2 s retry; other releases return false and send nothing.
     */
    public boolean sendConnectOrderBroadcast() {
        String release = Build.VERSION.RELEASE;
        LogUtil.v(getLogTag(), "系统version：" + release);
        if (release.equals("6.0")) {
            String logTag = getLogTag();
            reconnectHandler.removeCallbacks(reconnectRunnable);

            Intent orderIntent = new Intent();
            if (logTag.equals(BLEservice1.class.getSimpleName()))
                orderIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
            else if (logTag.equals(BLEservice2.class.getSimpleName()))
                orderIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
            else if (logTag.equals(BLEservice3.class.getSimpleName()))
                orderIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
            else if (logTag.equals(BLEservice4.class.getSimpleName()))
                orderIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
            else if (logTag.equals(BLEservice5.class.getSimpleName()))
                orderIntent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
            orderIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS", deviceAddress);
            sendBroadcast(orderIntent);
            return true;
        }
        return false;
    }


    /**
     * Close errors are only logged so teardown goes on; with no GATT held, connectionState is left
     * unchanged.
     */
    public void close() {
        if (getBluetoothGatt() == null) {
            return;
        }
        try {
            getBluetoothGatt().close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setBluetoothGatt(null);
        connectionState = 0;
    }

    /**
     * Only requests the disconnect; the GATT object stays until close, and the result arrives in
     * onConnectionStateChange.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || getBluetoothGatt() == null) {
            LogUtil.w(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized.");
            return;
        }
        getBluetoothGatt().disconnect();
    }


    /**
     * Multiplies by a factor in [1, 3): with 15000 and Math.random() 0.5 the factor is 1 + 0.5 * 2
     * = 2.0, giving 30000 ms; results run from 15000 to just under 45000.
     */
    public final int randomizeDelay(int expectedDelay) {
        double randomizeInterval = 1 + Math.random() * (3 - 1);
        double interval = randomizeInterval * expectedDelay;
        int intInterval = (int) interval;
        LogUtil.e(getLogTag(), "connTime:" + intInterval);
        return intInterval;
    }

    /*-------------------------service 主线--------------------------*/
    @Override
    public void onCreate() {
        LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onCreate");
        destroyed = false;
        super.onCreate();
        prefs = this.getSharedPreferences("com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);

        // Failure is only logged; connectDevice then returns false because bluetoothAdapter stays
        // null.
        if (!initBluetooth())
        {
            LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "BLE initialize error!!!");
        }
    }

    /**
     * Cancels all three pending tasks before tearing down, so no retry reopens the GATT;
     * disconnect runs before close because close drops the GATT that disconnect needs.
     */
    @Override
    public void onDestroy() {
        LogUtil.e(getLogTag(), "onDestroy()");
        destroyed = true;
        if(reconnectHandler != null){
            reconnectHandler.removeCallbacks(reconnectRunnable);
            LogUtil.v(getLogTag(), "reConnHandler.removeCallbacks(reConnRun)");
        }
        if(handler != null){
            handler.removeCallbacks(idleTask);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(this.timeoutRunnable);
        }
        disconnect();
        close();
        Intent intent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_5");
        this.sendBroadcast(intent);
        LogUtil.e(getLogTag(), "onDestroy() 结束");
        super.onDestroy();
    }

    /**
     * Does nothing once services are discovered (state 2) or when the intent is null. Otherwise it
     * connects to the address in the intent and broadcasts a bind notice. START_NOT_STICKY keeps
     * the system from restarting the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        destroyed = false;
        if (this.connectionState != 2 && intent != null) {
            LogUtil.v(getLogTag() + "_BaseConn", "onStartCommand");
            // 获得设备地址
            // A retry still pending from an earlier start is removed before its handler is replaced.
            if (reconnectHandler != null) {
                reconnectHandler.removeCallbacks(reconnectRunnable);
            }
            reconnectHandler = new Handler();

            String address = intent.getStringExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS");
            connectDevice(address);
            // Armed even when connectDevice returned false, so a null address still leads to
            // ReconnectTask after 15 to 45 s.
            reconnectHandler.postDelayed(reconnectRunnable, randomizeDelay(15000));
            Intent bindIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_5");
            this.sendBroadcast(bindIntent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Returns false for a null address or a missing adapter. For the same address with a GATT
     * still held, it returns the result of connect() on that GATT. Otherwise it opens a new GATT
     * and returns true once the request is made, before any connection exists.
     */
    public boolean connectDevice(String address) {

        LogUtil.e(getLogTag(),"connect() : address:"+address);
        if (bluetoothAdapter == null || address == null) {
            LogUtil.w(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // 预先连接设备
        if (deviceAddress != null && address.equals(deviceAddress) && getBluetoothGatt() != null) {
            LogUtil.d(getLogTag() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
            if (getBluetoothGatt().connect()) {
                LogUtil.v(getLogTag(),"connect:true");
                return true;
            } else {
                LogUtil.v(getLogTag(),"connect:false");
                return false;
            }
        }
        // 自动连接设备
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.w(getLogTag() + "_BaseConn", "Device not found.Unable to connect.");
            return false;
        }
        // A GATT left from another address is closed before the new one replaces it.
        close();
        // Connect directly (autoConnect false) when versionSupported is set, otherwise with autoConnect.
        if(MyApplication.versionSupported) {
            setBluetoothGatt(device.connectGatt(this, false, gattCallback));
        }
        else{
            setBluetoothGatt(device.connectGatt(this,true, gattCallback));
        }
        LogUtil.d(getLogTag() + "_BaseConn", "Trying to create a new connection");
        deviceAddress = address;
        return true;
    }


    /**
     * Used by ReconnectTask when connectionState is 0; after the teardown, close has cleared the
     * GATT, so connectDevice takes its new-connection path for deviceAddress.
     */
    public static void reconnectOrStop(BaseConnService service) {
        if (service.destroyed) {
            service.sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.STOP_SERVICE"));
        } else {
            service.disconnect();
            service.close();
            LogUtil.v(service.getLogTag(), "connect:closeAndReConnect()");
            service.connectDevice(service.deviceAddress);
        }
    }

    /**
     * Each byte is read as unsigned 8-bit, so bytes 0x01, 0xFF give [1, 255]. The broadcast goes
     * out before handleCharacteristic runs and carries no device address.
     */
    public final void processCharacteristic(final String action, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {

        ArrayList<Integer> intArrayList = new ArrayList<>();
        byte[] data = characteristic.getValue();
        for (int i = 0; i < data.length; i++) {
            int dataInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
            intArrayList.add(dataInt);
        }

        LogUtil.i(LogFormatter.appendPrefixed(this, new StringBuilder(), "_BaseConn"), "received:" + intArrayList);
        // 发送广播
        broadcastDataList(action, intArrayList, null);
        handleCharacteristic(intArrayList, characteristic, action, gatt);
    }


    /**
     * Extras are added only when given: the list under data, and the device address when gatt is
     * not null.
     */
    public final void broadcastDataList(final String action, ArrayList<Integer> values, BluetoothGatt gatt) {
        final Intent intent = new Intent(action);
        if (values != null)
            intent.putExtra("data", values);
        if (gatt != null)
            intent.putExtra("CONN_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        sendBroadcast(intent);
    }

    /**
     * Returns false if the expected service or characteristic is missing, which
     * onServicesDiscovered treats as an unsupported device. Otherwise it returns the
     * setCharacteristicNotification result, not the outcome of the descriptor write, which is only
     * requested.
     */
    public boolean enableNotifications(final BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(getUuid(32));
        if (service == null)
            return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(getUuid(34));
        if (characteristic == null)
            return false;
        boolean success = gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(NOTIFY_DESCRIPTOR_UUID));
        // Enabling notifications locally is not enough; the descriptor write asks the device
        // itself to send them.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        getBluetoothGatt().writeDescriptor(descriptor);
        return success;
    }



}
