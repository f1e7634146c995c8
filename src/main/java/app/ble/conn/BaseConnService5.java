/*
 * An abstract Android service base that keeps one BLE GATT connection to a device address,
 * reconnects it on a timer and turns characteristic values into broadcasts. onCreate looks up the
 * Bluetooth adapter. onStartCommand reads the address from the start intent, calls connect5 and
 * posts reConnRunnable after a random 15000 to 45000 ms delay. reconnect tears the gatt down and
 * connects again to deviceAddress unless the service has been destroyed. Subclasses own the gatt
 * through getGatt and setGatt, and receive each decoded value in handleCharacteristic. onDestroy
 * cancels pending runnables on all three handlers before it disconnects and closes.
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
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public abstract class BaseConnService5 extends Service implements GattOperations
{

    /**
     * Static, so every instance of every subclass reads and writes the same value.
     */
    public static int lastRssi = 100;

    /**
     * Null until the first start with a non-null intent, which is why onDestroy checks it before
     * use.
     */
    public Handler reconnHandler;
    public Handler delayHandler = new Handler();

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;

    /**
     * Set only after connect5 creates a new gatt; connect5 compares against it to decide whether
     * to reuse the existing gatt.
     */
    public String deviceAddress;// 这是硬件地址



    /**
     * Set in onDestroy; reconnect checks it and sends a stop broadcast instead of reconnecting.
     */
    public boolean destroyed;
    /**
     * close resets this to disconnected; onStartCommand does nothing while it equals
     * STATE_CONNECTED.
     */
    public int connState = BluetoothProfile.STATE_DISCONNECTED;
    public Runnable timeoutRunnable = new DisconnectRunnable2(this);

    /**
     * The standard Bluetooth client characteristic configuration descriptor, which
     * enableNotification writes to turn notifications on.
     */
    public static String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public SharedPreferences prefs;
    /**
     * Built with this service and passed to every connectGatt call in connect5.
     */
    public final BluetoothGattCallback gattCallback = new BleGattCallback(this);

    public abstract boolean isUserDisconnect();

    public Handler handler = new Handler();
    public Runnable idleRunnable = new IdleRunnable2(this);

    public Runnable reConnRunnable = new ReconnectRunnable2(this);

    public abstract BluetoothGatt getGatt();

    public abstract void setGatt(BluetoothGatt gatt);

    // ===================================================================================
    // ------------ BEGIN LIFECYCLE ------------
    // ===================================================================================
    @Override
    public void onCreate()
    {
        LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onCreate");
        destroyed = false;
        super.onCreate();
        prefs = getSharedPreferences("com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR", Context.MODE_MULTI_PROCESS);
        // A failure is only logged and the service keeps running; with a null adapter, connect5
        // returns false and disconnect only logs a warning.
        if (!initBluetooth())
        {
            LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "BLE initialize error!!!");
        }
    }

    @Override
    public void onDestroy()
    {
        LogUtil.error(getLogTag(), "onDestroy()");
        // Set before anything else so a later call to reconnect stops instead of opening a new
        // connection.
        destroyed = true;
        if (reconnHandler != null)
        {
            reconnHandler.removeCallbacks(reConnRunnable);
            LogUtil.verbose(getLogTag(), "reConnHandler.removeCallbacks(reConnRun)");
        }
        if (handler != null)
        {
            handler.removeCallbacks(idleRunnable);
        }
        if (delayHandler != null)
        {
            delayHandler.removeCallbacks(timeoutRunnable);
        }
        // disconnect must come first, because close releases the gatt and sets it to null, after
        // which disconnect would return early.
        disconnect();
        close();
        //解除绑定               **********传送去控制断开连接的service
        Intent intent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_4");
        sendBroadcast(intent);
        LogUtil.error(getLogTag(), "onDestroy() 结束");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // While connected, a repeated start neither reconnects nor sends the bind broadcast again.
        if (connState != BluetoothProfile.STATE_CONNECTED)//已连接时不再重新连接
        {
            if (intent != null)
            {
                LogUtil.verbose(getLogTag() + "_BaseConn", "onStartCommand");
                // Replaced on every start; a reconnect still pending on the earlier handler is
                // removed first.
                if (reconnHandler != null)
                {
                    reconnHandler.removeCallbacks(reConnRunnable);
                }
                reconnHandler = new Handler();

                String address = intent.getStringExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS");
                connect5(address);

                // randomTime(15000) gives a delay of at least 15000 ms and below 45000 ms; a
                // random value of 0.5 yields (0.5*2+1)*15000 = 30000.
                reconnHandler.postDelayed(reConnRunnable, randomTime(15000));
                //绑定
                Intent i = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_4");
                sendBroadcast(i);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it, so it
        // restarts only on a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        LogFormatter.logVerboseWithTag(this, new StringBuilder(), "_BaseConn", "onUnbind");
        return super.onUnbind(intent);
    }
    // ===================================================================================
    // ------------ END LIFECYCLE ------------
    // ===================================================================================

    public boolean initBluetooth()
    {
        // The manager is looked up once and cached, but the adapter is read again on every call.
        if (bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
            {
                LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
        {
            LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Unable to obtain a BluetoothAdapter;");
            return false;
        }
        return true;
    }

    // Random delay between one and three times the given time
    public final int randomTime(int time)
    {
        // Math.random() is below 1, so the result lies in [time, 3*time). For example, time 15000
        // with a random value of 0.25 gives 1.5*15000 = 22500. The cast truncates any fraction.
        double delay = (Math.random() * 2 + 1) * time;
        int connTime = (int) delay;
        LogUtil.error(getLogTag(), "connTime:" + connTime);
        return connTime;
    }

    public void restartBluetooth()
    {
        LogFormatter.logWithTag(this, new StringBuilder(), "_BaseConn", "Bluetooth restart   !!!");
        // reconnHandler must already have been created by onStartCommand. The runnable is posted
        // to run immediately.
        reconnHandler.post(reConnRunnable);
    }

    public boolean broadcastConnectOrder()
    {
        String version = android.os.Build.VERSION.RELEASE;
        LogUtil.verbose(getLogTag(), "系统version：" + version);
        // Applies only when the release string is exactly "6.0". There, the pending reconnect is
        // cancelled and the connect request is broadcast with the current address;
        // ControlConnReceiver maps each BLE_ORDER_CONNECT_n action to the matching BLEservice
        // class. On any other release, nothing is done and the method returns false.
        if (version.equals("6.0"))
        {
            String logTag = getLogTag();
            reconnHandler.removeCallbacks(reConnRunnable);
            Intent intent = new Intent();
            // The action is chosen by matching getLogTag() to a subclass simple name. If none
            // matches, the intent is sent with no action.
            if (logTag.equals(BLEservice1.class.getSimpleName()))
            {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
            } else if (logTag.equals(BLEservice2.class.getSimpleName()))
            {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
            } else if (logTag.equals(BLEservice3.class.getSimpleName()))
            {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
            } else if (logTag.equals(BLEservice4.class.getSimpleName()))
            {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
            } else if (logTag.equals(BLEservice5.class.getSimpleName()))
            {
                intent.setAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
            }
            intent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS", deviceAddress);
            sendBroadcast(intent);
            return true;
        } else
        {
            return false;
        }
    }



    /**
     * Returns at once when there is no gatt, so repeated calls do nothing.
     */
    public void close()
    {
        if (getGatt() == null)
        {
            return;
        }

        // Close the blue tooth gatt.
        try
        {
            // Any exception from close is printed and swallowed, so the reference is still cleared
            // and the state is still reset.
            getGatt().close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        setGatt(null);
        connState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public void disconnect()
    {
        // Only disconnects. The gatt stays set until close, so connect5 can still reuse it for the
        // same address.
        if (bluetoothAdapter == null || getGatt() == null)
        {
            LogUtil.warn(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized.");
            return;
        }
        getGatt().disconnect();
    }

    public boolean connect5(String address)
    {
        LogUtil.error(getLogTag(), "connect() : address:" + address);
        if (bluetoothAdapter == null || address == null)
        {
            LogUtil.warn(getLogTag() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && getGatt() != null)
        {
            LogUtil.debug(getLogTag() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
            if (getGatt().connect())
            {
                LogUtil.verbose(getLogTag(), "connect:" + true);
                return true;
            } else
            {
                LogUtil.verbose(getLogTag(), "connect:" + false);
                return false;
            }
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            LogUtil.warn(getLogTag() + "_BaseConn", "Device not found.Unable to connect.");
            return false;
        }
        // A gatt left from another address is closed before the new one replaces it.
        close();
        // autoConnect is false when MyApplication.versionSupported is set and true otherwise.
        if (MyApplication.versionSupported)
        {
            setGatt(device.connectGatt(this, false, gattCallback));
        } else
        {
            setGatt(device.connectGatt(this, true, gattCallback));
        }
        LogUtil.debug(getLogTag() + "_BaseConn", "Trying to create a new connection");
        // Updated only after a new gatt exists, so reconnect and the reuse check always see the
        // last address that got one.
        deviceAddress = address;
        return true;
    }

    public final void processCharacteristic(String action, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt)
    {
        // For all just get the value and broadcast it
        final ArrayList<Integer> intValues = new ArrayList<Integer>();
        // Each byte is read as unsigned 8-bit at its offset, so bytes {0xFF, 0x01} give [255, 1].
        // An empty value gives an empty list.
        byte[] bytes = characteristic.getValue();
        for (int i = 0; i < bytes.length; i++)
        {
            intValues.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i));
        }
        LogUtil.info(LogFormatter.appendPrefixed(this, new StringBuilder(), "_BaseConn"), "received:" + intValues);

        // The broadcast is sent before handleCharacteristic runs. Because gatt is passed as null,
        // it carries no device address.
        broadcastData(action, intValues, null);  // broadcast
        handleCharacteristic(intValues, characteristic, action, gatt);
    }

    public final void broadcastData(String action, ArrayList<Integer> intValues, BluetoothGatt gatt)
    {
        final Intent intent = new Intent(action);

        // A null list or a null gatt simply leaves that extra out of the intent.
        if (intValues != null)
        {
            intent.putExtra("data", intValues);
        }
        if (gatt != null)
        {
            intent.putExtra("CONN_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        }
        this.sendBroadcast(intent);
    }

    public boolean enableNotification(BluetoothGatt gatt)
    {
        // Returns false without writing anything when either the service or the characteristic is
        // absent.
        BluetoothGattService service = gatt.getService(getUuid(32));
        if (service == null)
        {
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(getUuid(34));
        if (characteristic == null)
        {
            return false;
        }

        // Only this call's result is returned; the outcome of writeDescriptor is not reflected.
        // That write goes through getGatt() rather than the gatt parameter.
        boolean result = gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        getGatt().writeDescriptor(descriptor);
        return result;

    }

    /**
     * When the service is destroyed, the BLEservice4 stop action is broadcast whatever the
     * subclass is; ControlConnReceiver answers it with UNBIND_SERVICE_4 and a controlService call
     * for BLEservice4.
     */
    public static void reconnect(BaseConnService5 service)
    {
        if (service.destroyed)
        {
            Intent intent = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.STOP_SERVICE");
            service.sendBroadcast(intent);
            return;
        }
        // Disconnecting and closing first leaves no gatt, so connect5 skips the reuse branch and
        // builds a fresh gatt.
        service.disconnect();
        service.close();
        LogUtil.verbose(service.getLogTag(), "connect:" + "closeAndReConnect()");
        service.connect5(service.deviceAddress);
    }
}
