/*
 * An abstract Android Service that keeps one BLE GATT connection to a device address and keeps
 * retrying it until services are discovered. onStartCommand reads the address from the intent,
 * calls connect4 and schedules reconnRunnable on reconnHandler after a randomized delay of 15000
 * to 45000 ms. Subclasses hold the BluetoothGatt through getBluetoothGatt and setGatt.
 * gattCallback, discoveryTimeout, idleTask and reconnRunnable each receive this instance and share
 * its public fields, such as connectionState, deviceAddress and destroyed. onDestroy sets
 * destroyed, removes every pending runnable, then disconnects and closes.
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

import app.log.LogFormatter;
import app.seiko.log.LogUtil;

import com.spark.reac.seikoclock_b01.MyApplication;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;

import java.util.ArrayList;
import java.util.UUID;

public abstract class BaseConnService4 extends Service implements GattOperations {
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public String deviceAddress;
    /**
     * Starts at 0 and is set back to 0 by close; onStartCommand skips reconnecting only while it
     * equals 2.
     */
    public int connectionState = STATE_DISCONNECTED;
    public SharedPreferences prefs;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_SERVICES_DISCOVERED = 2;
    public Handler reconnHandler;


    /**
     * Created by a field initializer, so it binds to the looper of the thread that constructs the
     * service; the same applies to handler below.
     */
    public Handler discoveryHandler = new Handler();
    public Runnable discoveryTimeout = new DisconnectTask2(this);

    /**
     * Static, so every instance of every subclass shares this single value.
     */
    public static int lastRssi = 100;

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which
     * enableNotifications writes to turn on remote notifications.
     */
    public static String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    public final BluetoothGattCallback gattCallback = new GattCallback3(this);

    @Override
    public void onCreate() {
        LogFormatter.logVerboseWithTag(BaseConnService4.this, new StringBuilder(), "_BaseConn", "onCreate");

        destroyed = false;

        super.onCreate();
        prefs = getSharedPreferences("com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR", Context.MODE_MULTI_PROCESS);
        // Failure is only logged; the service keeps running, and connect4 and disconnect then
        // return early through their null-adapter checks.
        if (!initBluetooth()) {
            LogFormatter.logWithTag(BaseConnService4.this, new StringBuilder(), "_BaseConn", "BLE initialize error!!!");
        }
    }

    /**
     * The manager is fetched once and reused, but the adapter is read again on every call; the
     * result is false if either one is unavailable.
     */
    public boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogFormatter.logWithTag(BaseConnService4.this, new StringBuilder(), "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogFormatter.logWithTag(BaseConnService4.this, new StringBuilder(), "_BaseConn", "Unable to obtain a BluetoothAdapter;");
            return false;
        }
        return true;
    }

    public void restartConnection() {
        LogFormatter.logWithTag(BaseConnService4.this, new StringBuilder(), "_BaseConn", "Bluetooth restart   !!!");
        // reconnHandler is created only in onStartCommand, so this must run after a start command.
        reconnHandler.post(reconnRunnable);
    }

    public boolean sendAndroid6ConnectOrder() {
        LogUtil.verbose(getLogTag(), "系统version：" + Build.VERSION.RELEASE);
        // Matches the exact release string only, so "6.0.1" takes the false branch.
        if (Build.VERSION.RELEASE.equals("6.0")) {
            String tag = getLogTag();
            // The pending retry is cancelled because the broadcast receiver takes over the
            // reconnect.
            reconnHandler.removeCallbacks(reconnRunnable);
            Intent intent = new Intent();
            // 指定动作名称
            if (tag.equals(BLEservice1.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
            } else if (tag.equals(BLEservice2.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
            } else if (tag.equals(BLEservice3.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
            } else if (tag.equals(BLEservice4.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
            } else if (tag.equals(BLEservice5.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
            }
            // 添加一些数据参数
            intent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS", deviceAddress);
            sendBroadcast(intent);
            // A true result tells the caller that the reconnect was handed off and no local retry
            // should be scheduled.
            return true;
        } else return false;
    }

    public void close() {
        if (getBluetoothGatt() == null) {
            return;
        }
        // An exception from close is swallowed, so the reference is still cleared and the state
        // still drops to 0.
        try {
            getBluetoothGatt().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setGatt(null);
        connectionState = STATE_DISCONNECTED;
    }

    public void disconnect() {
        if (bluetoothAdapter == null || getBluetoothGatt() == null) {
            LogUtil.warn(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized.");
            return;
        }
        // This only requests a disconnect; the gatt object stays set until close runs.
        getBluetoothGatt().disconnect();
    }

    /**
     * The factor lies in [1, 3), and the compound multiply truncates back to int; for example
     * 15000 × 1.5 gives 22500, and the full range for 15000 is 15000 up to just under 45000.
     */
    public final int computeRandomDelay(int connTime) {
        double factor = ((Math.random() * 2) + 1);
        connTime *= factor;
        LogUtil.error(getLogTag(), "connTime:" + connTime);
        return connTime;
    }

    /**
     * reconnect reads this flag, so a retry that fires after onDestroy broadcasts a stop instead
     * of connecting again.
     */
    public boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        destroyed = false;
        // Nothing is done once services are discovered, or when the system passes a null intent.
        if (!(connectionState == STATE_SERVICES_DISCOVERED || intent == null)) {
            LogUtil.verbose(getLogTag() + "_BaseConn", "onStartCommand");
            // A retry still pending from an earlier start is removed before its handler is replaced.
            if (reconnHandler != null) {
                reconnHandler.removeCallbacks(reconnRunnable);
            }
            // Each start gets a fresh handler; the old one's pending retry was removed above, so
            // only one retry is queued.
            reconnHandler = new Handler();
            connect4(intent.getStringExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS"));
            // If the connection has not reached service discovery when this fires, reconnRunnable
            // retries.
            reconnHandler.postDelayed(reconnRunnable, computeRandomDelay(15000));
            sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_3"));
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    public Handler handler = new Handler();

    public Runnable idleTask = new IdleTask2(this);

    public Runnable reconnRunnable = new ReconnectRunnable(this);

    @Override
    public boolean onUnbind(Intent intent) {
        LogFormatter.logVerboseWithTag(BaseConnService4.this, new StringBuilder(), "_BaseConn", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtil.error(getLogTag(), "onDestroy()");
        // The flag is set before the callbacks are removed, so a runnable already running sees it.
        destroyed = true;
        if (reconnHandler != null) {
            reconnHandler.removeCallbacks(reconnRunnable);
            LogUtil.verbose(getLogTag(), "reConnHandler.removeCallbacks(reConnRun)");
        }
        if (handler != null) {
            handler.removeCallbacks(idleTask);
        }
        if (discoveryHandler != null) {
            discoveryHandler.removeCallbacks(discoveryTimeout);
        }
        // disconnect comes before close, because close clears the gatt reference that disconnect
        // needs.
        disconnect();
        close();
        Intent intent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_3");
        sendBroadcast(intent);
        LogUtil.error(getLogTag(), "onDestroy() 结束");
        super.onDestroy();
    }

    public boolean connect4(final String address) {
        LogUtil.error(getLogTag(), "connect() : address:" + address);
        if (bluetoothAdapter == null || address == null) {
            LogUtil.warn(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && getBluetoothGatt() != null) {
            LogUtil.debug(getLogTag() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
            if (getBluetoothGatt().connect()) {
                LogUtil.verbose(getLogTag(), "connect:true");
                return true;
            } else {
                LogUtil.verbose(getLogTag(), "connect:false");
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception is not caught here.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.warn(getLogTag() + "_BaseConn", "Device not found.Unable to connect.");
            return false;
        }
        // A gatt left from another address is closed before the new one replaces it.
        close();
        // autoConnect is used only when MyApplication.versionSupported is false.
        if (!MyApplication.versionSupported) {
            // Passes true as the autoConnect argument of connectGatt.
            setGatt(device.connectGatt(this, true, gattCallback));
        } else {
            setGatt(device.connectGatt(this, false, gattCallback));
        }
        LogUtil.debug(getLogTag() + "_BaseConn", "Trying to create a new connection");
        // The address is recorded only after a new gatt was requested, so the reuse branch above
        // applies from the next call on.
        deviceAddress = address;
        return true;
    }

    public final void processCharacteristic(String action, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        ArrayList<Integer> intArray = new ArrayList<Integer>();
        byte[] bytes = characteristic.getValue();
        // Each byte is read as unsigned, so 0xFF becomes 255; an empty value gives an empty list.
        for (int index = 0; index < bytes.length; index++) {
            intArray.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index));
        }
        LogUtil.info(LogFormatter.appendPrefixed(BaseConnService4.this, new StringBuilder(), "_BaseConn"), "received:" + intArray);
        // Broadcast with a null gatt, so no device address extra is added before the list goes to
        // handleCharacteristic.
        broadcastGattData(action, intArray, null);
        handleCharacteristic(intArray, characteristic, action, gatt);

    }

    public final void broadcastGattData(String action, ArrayList<Integer> data, BluetoothGatt gatt) {
        final Intent intent = new Intent(action);
        // Each extra is added only when its source is non-null; the address comes from the gatt's
        // device.
        if (data != null) {
            intent.putExtra("data", data);
        }
        if (gatt != null) {
            intent.putExtra("CONN_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        }
        sendBroadcast(intent);
    }

    public boolean enableNotifications(BluetoothGatt gatt) {
        // The service and characteristic UUIDs come from getUuid(32) and getUuid(34); if either is
        // missing, the result is false and nothing is written.
        BluetoothGattService RxService = gatt.getService(getUuid(32));
        if (RxService == null) {
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(getUuid(34));
        if (RxChar == null) {
            return false;
        }

        //Enable local notifications
        boolean isEnableNotification = gatt.setCharacteristicNotification(RxChar, true);
        BluetoothGattDescriptor RxDescriptor = RxChar.getDescriptor(UUID.fromString(CLIENT_CONFIG_UUID));
        //Enable remote notifications
        RxDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor is written through getBluetoothGatt() rather than the gatt parameter; the
        // returned value reflects only the local setCharacteristicNotification call, not this
        // write.
        getBluetoothGatt().writeDescriptor(RxDescriptor);
        return isEnableNotification;
    }

    // Closes and reconnects, unless the service is being destroyed.
    public static void reconnect(BaseConnService4 service) {
        if (service.destroyed) {
            service.sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.STOP_SERVICE"));
        } else {
            service.disconnect();
            service.close();
            LogUtil.verbose(service.getLogTag(), "connect:closeAndReConnect()");
            // close passed null to setGatt just before, and connect4 then uses the stored
            // deviceAddress to request a fresh connection.
            service.connect4(service.deviceAddress);
        }
    }

    /**
     * Every method in this class reads the connection through this accessor; the subclass owns the
     * reference.
     */
    public abstract BluetoothGatt getBluetoothGatt();

    public abstract boolean isUserDisconnect();

    public abstract void setGatt(BluetoothGatt gatt);

}
