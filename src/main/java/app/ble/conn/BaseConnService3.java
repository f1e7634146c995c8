/*
 * Keeps one BLE GATT connection to a stored device address alive inside an Android service.
 * onStartCommand connects through connect3 and schedules a fallback retry on reconnHandler.
 * onDestroy cancels pending tasks, disconnects, closes and broadcasts an unbind action. Subclasses
 * hold the BluetoothGatt through getBluetoothGatt and setBluetoothGatt, report whether a drop was
 * user-initiated, and handle incoming characteristic values, which are first turned into unsigned
 * byte lists and broadcast. connect3, close and closeAndReconnect share deviceAddress and
 * connectionState, and close runs before every fresh connectGatt so only one GATT is held. Retry
 * delays come from computeConnTime, and on Android 6.0 sendConnectOrder hands reconnecting to an
 * activity by broadcast.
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

public abstract class BaseConnService3 extends Service implements GattOperations {
    public static int rssi = 100;
    public Handler handler = new Handler();
    public Runnable reconnRunnable = new ReconnectCheckRunnable(this);
    /**
     * Both fields refer to the same object, so removing callbacks through either one cancels the
     * same posts.
     */
    public Runnable reconnectRunnable = reconnRunnable;
    /**
     * Created fresh by each onStartCommand that connects and null before that, so
     * restartConnection and sendConnectOrder need such a start first.
     */
    public Handler reconnHandler;
    public Handler connectHandler = new Handler();
    public Runnable connectTimeoutRunnable = new DisconnectRunnable(this);
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    /**
     * Reset to 0 by close(); onStartCommand does nothing while it equals 2.
     */
    public int connectionState = 0;
    /**
     * Passed to every connectGatt call in connect3, so all GATT events for this service arrive
     * there.
     */
    public final BluetoothGattCallback gattCallback = new ConnectionGattCallback(this);
    /**
     * Reused by closeAndReconnect and sendConnectOrder, and compared in connect3 to decide whether
     * the existing GATT can be reused.
     */
    public String deviceAddress;
    public SharedPreferences prefs;
    public Runnable idleRunnable = new IdleRunnable(this);
    /**
     * Set true by onDestroy and cleared by onCreate and onStartCommand; closeAndReconnect checks
     * it so that a torn-down service is not reconnected.
     */
    public boolean destroyed;

    public abstract boolean isUserDisconnect();

    public abstract BluetoothGatt getBluetoothGatt();

    public abstract void setBluetoothGatt(BluetoothGatt gatt);

    /**
     * Fetches the BluetoothManager once but the adapter on every call, and returns false if either
     * is unavailable; connect3 then refuses to connect while the adapter stays null.
     */
    public boolean initBluetooth() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter != null) {
            return true;
        }
        LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to obtain a BluetoothAdapter;");
        return false;
    }

    /**
     * Runs the retry task at once rather than after a delay.
     */
    public void restartConnection() {
        LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Bluetooth restart   !!!");
        reconnHandler.post(reconnRunnable);
    }

    @Override
    public void onCreate() {
        LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onCreate");
        destroyed = false;
        super.onCreate();
        // MODE_MULTI_PROCESS makes the preferences re-read values that another process has written
        // each time this call is made.
        prefs = getSharedPreferences("com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR", MODE_MULTI_PROCESS);
        // A failed init is only logged; the service keeps running, and later connect3 calls return
        // false.
        if (!initBluetooth()) {
            LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "BLE initialize error!!!");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        destroyed = false;
        // Skipped at state 2 or for a null intent, but destroyed is still cleared above.
        if (connectionState != 2 && intent != null) {
            LogUtil.v(getLogTag() + "_BaseConn", "onStartCommand");
            // A retry still pending from an earlier start is removed before its handler is replaced.
            if (reconnHandler != null) {
                reconnHandler.removeCallbacks(reconnRunnable);
            }
            reconnHandler = new Handler();
            connect3(intent.getStringExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS"));
            // Fallback retry after 15000 to 44999 ms, for example 30000 ms when Math.random()
            // returns 0.5.
            reconnHandler.postDelayed(reconnRunnable, computeConnTime(15000));
            // Sent once the attempt has started, whether connect3 returned true or false.
            Intent i = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_2");
            sendBroadcast(i);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * On Android 6.0 the reconnect is handed to the activity by broadcast.
     */
    public boolean sendConnectOrder() {
        String release = Build.VERSION.RELEASE ;//获取系统版本显示
        LogUtil.v(getLogTag(),"系统version："+release);
        // An exact match is required, so a release such as "6.0.1" returns false and leaves the
        // local retry queued; on a match the retry is cancelled and the caller should not schedule
        // another.
        if (release.equals("6.0")) {
            String logTag = getLogTag();
            reconnHandler.removeCallbacks(reconnRunnable);
            Intent intent = new Intent();
            // The action is chosen by comparing getLogTag() with the simple names of the
            // BLEservice1 to BLEservice5 classes.
            if (logTag.equals(BLEservice1.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
            } else if (logTag.equals(BLEservice2.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
            } else if (logTag.equals(BLEservice3.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
            } else if (logTag.equals(BLEservice4.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
            } else if (logTag.equals(BLEservice5.class.getSimpleName())) {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
            }
            intent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS", deviceAddress);
            sendBroadcast(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        LogUtil.e(getLogTag(), "onDestroy()");
        // Set before teardown so that later closeAndReconnect calls broadcast stop instead of
        // reconnecting.
        destroyed = true;
        // Each pending task is removed so that none runs against a closed GATT.
        if (reconnHandler != null) {
            reconnHandler.removeCallbacks(reconnRunnable);
            LogUtil.v(getLogTag(),"reConnHandler.removeCallbacks(reConnRun)");
        }
        if (handler != null) {
            handler.removeCallbacks(idleRunnable);
        }
        if (connectHandler != null) {
            connectHandler.removeCallbacks(connectTimeoutRunnable);
        }
        // disconnect has to come before close, because close drops the GATT reference that
        // disconnect uses.
        disconnect();
        close();
        Intent intent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_2");
        sendBroadcast(intent);
        LogUtil.e(getLogTag(),"onDestroy() 结束");
        super.onDestroy();
    }

    /**
     * Returns true when an attempt was started, not when the link is up; the outcome arrives
     * through gattCallback.
     */
    public boolean connect3(String address) {
        LogUtil.e(getLogTag(),"connect() : address:"+address);
        if (this.bluetoothAdapter == null || address == null) {
            LogUtil.w(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with a GATT still held, gatt.connect() retries on the existing
        // object and its result is returned as-is.
        if (this.deviceAddress != null && address.equals(this.deviceAddress) && getBluetoothGatt() != null) {
            LogUtil.d(getLogTag() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
            if (getBluetoothGatt().connect()) {
                LogUtil.v(getLogTag(),"connect:true");
                return true;
            }
            LogUtil.v(getLogTag(),"connect:false");
            return false;
        }
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.w(getLogTag() + "_BaseConn", "Device not found.Unable to connect.");
            return false;
        }
        // A GATT left from another address is closed before the new one replaces it.
        close();
        // autoConnect is false when MyApplication.versionSupported is set, giving a direct
        // attempt; otherwise it is true, and the stack connects whenever the device becomes
        // available.
        if (MyApplication.versionSupported) {
            setBluetoothGatt(device.connectGatt(this, false, this.gattCallback));
        } else {
            setBluetoothGatt(device.connectGatt(this, true, this.gattCallback));
        }
        LogUtil.d(getLogTag() + "_BaseConn", "Trying to create a new connection");
        // Stored only after a new GATT is created, so an early return keeps the previous address.
        this.deviceAddress = address;
        return true;
    }

    /**
     * Only requests the disconnect; the GATT stays open until close().
     */
    public void disconnect() {
        if (this.bluetoothAdapter == null || getBluetoothGatt() == null) {
            LogUtil.w(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized.");
        } else {
            getBluetoothGatt().disconnect();
        }
    }

    /**
     * Does nothing when no GATT is held; otherwise any close error is only printed, and the
     * reference and the state are reset either way.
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
        this.connectionState = 0;
    }

    /**
     * data goes under the key "data" and the device address under "CONN_DEVICE_ADDRESS"; each
     * extra is left out when its argument is null.
     */
    public final void broadcastData(String action, ArrayList<Integer> data, BluetoothGatt gatt) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra("data", data);
        }
        if (gatt != null) {
            intent.putExtra("CONN_DEVICE_ADDRESS",gatt.getDevice().getAddress());
        }
        sendBroadcast(intent);
    }

    /**
     * Each byte becomes 0 to 255 (FORMAT_UINT8); byte 0xFF gives 255. The broadcast
     * passes a null gatt and so carries no address. Subclass handling runs after it.
     */
    public final void receiveCharacteristic(String action, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        ArrayList<Integer> data = new ArrayList<>();
        byte[] rawValue = characteristic.getValue();
        // One entry per byte, so the value {0x01, 0xFF} gives [1, 255]; an empty value yields an
        // empty list that is still broadcast.
        for (int i = 0; i < rawValue.length; i++) {
            data.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i));
        }
        LogUtil.i(LogFormatter.appendPrefixed(this, new StringBuilder(), "_BaseConn"), "received:" + data);
        broadcastData(action, data, null);
        handleCharacteristic(data, characteristic, action, gatt);
    }

    /**
     * Returns false when the getUuid(32) service or the getUuid(34) characteristic is absent, and
     * in that case nothing is enabled.
     */
    public boolean enableNotifications(BluetoothGatt gatt) {
        BluetoothGattService gattService = gatt.getService(getUuid(32));
        if (gattService == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(getUuid(34));
        if (characteristic == null) {
            return false;
        }
        // Local registration only routes changes to the callback; the device starts sending them
        // once the 2902 descriptor holds ENABLE_NOTIFICATION_VALUE. The return value reflects the
        // local step only.
        boolean success = gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        getBluetoothGatt().writeDescriptor(descriptor);
        return success;
    }

    /**
     * UUID of the standard Bluetooth Client Characteristic Configuration descriptor (0x2902).
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * disconnect and close run first so that connect3 finds no GATT and builds a new one for
     * deviceAddress instead of reusing the old one.
     */
    public static void closeAndReconnect(BaseConnService3 service) {
        if (service.destroyed) {
            service.sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.STOP_SERVICE"));
        } else {
            service.disconnect();
            service.close();
            LogUtil.v(service.getLogTag(),"connect:closeAndReConnect()");
            service.connect3(service.deviceAddress);
        }
    }

    /**
     * Random delay between one and three times the given time.
     */
    public final int computeConnTime(int time) {
        // Math.random() lies in [0, 1), so a time of 15000 gives 15000 up to 44999 after the cast
        // truncates.
        int connTime =(int)(time*(1+2*Math.random()));
        LogUtil.e(getLogTag(),"connTime:"+connTime);

        return connTime;
    }
}
