/*
 * Runs an Android service, both started and bound, for the clock stored under the slot-1 address
 * key, and fills in the hooks its base class calls during a connection. After service discovery,
 * startAfterDiscovery sends one of two packets: a 0x37 registration packet that carries the
 * phone's formatted Android ID as bytes, or a 0x38 packet. Replies arrive in handlePacketWithGatt.
 * There a 0x39 reply is compared with that same ID, and the result either starts the sync task or
 * clears the stored device and stops the service. getText turns connection events into broadcast
 * actions, and it saves and binds the address when services are discovered. The static
 * firstConnect and deviceForgotten flags are shared by every instance of this class.
 */
package com.spark.reac.seikoclock_b01.ble_service;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.alarm.DeviceIdUtil;
import app.ble.conn.BleSyncBaseV1;
import app.ble.tasks.BleService1RetryTask;
import app.ble.tasks.BleService1StartTask;
import app.log.LogFormatter;
import app.seiko.log.LogUtil;
import app.store.BleDeviceStore;

import java.util.ArrayList;
import java.util.UUID;

public class BLEservice1 extends BleSyncBaseV1 {

    /**
     * Simple class name, used both as the log tag and as the tag passed to sendPacket.
     */
    public static final String TAG = BLEservice1.class.getSimpleName();

    public static final UUID defaultUuid = UUID.fromString("00005301-0000-0041-4C50-574953450000");
    public static final UUID uuidSecond = UUID.fromString("00005302-0000-0041-4C50-574953450000");
    public static final UUID uuidThird = UUID.fromString("00005303-0000-0041-4C50-574953450000");

    /**
     * Set while a 0x39 pin reply is handled, so repeated 0x39 packets are ignored; only a 0x91
     * sync-finish packet clears it.
     */
    public boolean pinInProgress;
    public BluetoothGatt gatt;
    /**
     * When true, the next discovery sends the 0x37 registration packet instead of 0x38;
     * startAfterDiscovery resets it afterwards.
     */
    public static boolean firstConnect = false;
    /**
     * Set when a pin mismatch forgets the device; isUserDisconnect returns it, so the base class
     * treats that case as a user disconnect.
     */
    public static boolean deviceForgotten = false;

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    @Override
    public boolean isUserDisconnect() {
        return deviceForgotten;
    }

    @Override
    public void setBluetoothGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public void startAfterDiscovery() {
        // Waits 2000 ms through sleepMillis before anything is written.
        sleepMillis(2000);
        if (firstConnect) {
            // on first connection the phone id is sent to the device as its pin code
            ArrayList<Integer> intArray = new ArrayList<>();
            intArray.add(0x37);
            String phoneMac = DeviceIdUtil.getFormattedAndroidId(BLEservice1.this);
            LogUtil.e(TAG, "phoneMac(First): " + phoneMac);
            // Colons are stripped and each pair of hex digits becomes one byte, e.g. "0a:1b:2c"
            // gives [0x37, 0x0a, 0x1b, 0x2c]; an odd digit count makes substring throw, and a
            // non-hex pair throws NumberFormatException.
            phoneMac = phoneMac.replace(":", "");
            for (int i = 0; i < phoneMac.length(); i += 2) {
                String hexByte = phoneMac.substring(i, i + 2);
                intArray.add(Integer.parseInt(hexByte, 16));
            }
            sendPacket(TAG, intArray, false);
        } else {
            sendPacket(TAG, buildPacket(0x38), false);
        }
        // Cleared after either branch, so the registration packet goes out at most once per
        // setting of the flag.
        firstConnect = false;
    }

    @Override
    public void handlePacketWithGatt(ArrayList<Integer> intArray, BluetoothGatt gatt) {
        // Runs for every received packet whatever its header; get(0) throws on an empty list,
        // which handlePacket checks for and this method does not.
        cancelPendingAndNotify();
        switch (intArray.get(0)) {
            case 0x91:
                // Receivers must read the address under "CONN_DEVICE_ADDRESS" and the name under
                // "BLEservice1.CONN_DEVICE_NAME"; clearing pinInProgress lets the next 0x39 reply
                // be checked.
                Intent intent = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_SYNC_FINISH");
                intent.putExtra("CONN_DEVICE_ADDRESS", gatt.getDevice().getAddress());
                intent.putExtra("BLEservice1.CONN_DEVICE_NAME", gatt.getDevice().getName());
                sendBroadcast(intent);
                pinInProgress = false;
                break;
            // A 0x93 reply starts BleService1RetryTask on a new thread, so the callback does not
            // wait for it.
            case 0x93:
                (new Thread(new BleService1RetryTask(this))).start();
                break;
            case 0x39:
                // the device answers with the pin code; a mismatch forgets the stored device
                if (pinInProgress) {
                    return;
                }
                pinInProgress = true;
                String phoneMac = DeviceIdUtil.getFormattedAndroidId(BLEservice1.this);
                // Bytes after the header are rebuilt as two-digit hex joined by colons, e.g.
                // [0x39, 0x0a, 0x1b] gives "0a:1b"; a header-only packet leaves inputPin empty.
                String inputPin = "";
                for (int i = 1; i < intArray.size(); i++) {
                    String hexByte = Integer.toHexString(intArray.get(i));
                    // Adds one leading zero to single-digit values; values above 0xFF keep their
                    // extra digits.
                    for (int j = hexByte.length(); j < 2; j++) {
                        hexByte = LogFormatter.concatStrings("0", hexByte);
                    }
                    if (i == 1) {
                        inputPin = hexByte;
                    } else {
                        inputPin += ":" + hexByte;
                    }
                }
                LogUtil.e(TAG, "phoneMac:" + phoneMac);
                LogUtil.e(TAG, "pinCode:" + inputPin);
                // toHexString yields lowercase, so the case-insensitive compare matches an ID
                // written in either case.
                if (phoneMac.equalsIgnoreCase(inputPin)) {
                    (new Thread(new BleService1StartTask(this))).start();
                } else {
                    // On mismatch, the stored address is read for unbind before the editor nulls
                    // it; the last sync time is then reset to 0, the forget broadcast is sent and
                    // the service stops.
                    sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_1"));
                    BleDeviceStore.unbind(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null), BLEservice1.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null);
                    editor.putLong("BLEservice1.LAST_SYNC_TIME_DATE", 0);
                    editor.apply();

                    sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_FORGET_DEVICE"));
                    deviceForgotten = true;
                    stopSelf();
                }
                break;
        }
    }

    @Override
    public UUID getUuid(int id) {
        // Id 0x21 selects uuidSecond, 0x22 selects uuidThird, and any other id falls back to
        // defaultUuid.
        switch (id) {
            case 0x21:
                return uuidSecond;
            case 0x22:
                return uuidThird;
        }
        return defaultUuid;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on every start command, even when the connection branch below is skipped.
        userDisconnect = false;
        // Connection work runs only when connectionState is not 2 and an intent is supplied.
        if (connectionState != 2) {
            if (intent != null) {
                LogUtil.v(getLogTag() + "_BaseConn", "onStartCommand");
                // A retry still pending from an earlier start is removed before its handler is
                // replaced.
                if (reconnHandler != null) {
                    reconnHandler.removeCallbacks(reconnectRunnable);
                }
                // The no-argument Handler uses the looper of the thread running onStartCommand.
                reconnHandler = new Handler();
                connect2(intent.getStringExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS"));
                // Schedules the reconnect check randomizeDelay(15000) after connect2 starts, then
                // tells the UI through BIND_SERVICE_1.
                reconnHandler.postDelayed(reconnectRunnable, randomizeDelay(15000));
                sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_1"));
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void handlePacket(ArrayList<Integer> intArray) {
        // Only logs; a null or empty list is reported as an error instead of being read.
        if (intArray != null && !intArray.isEmpty()) {
            int size = intArray.size();
            String packetKind = "Unknown";
            // 0x84 is logged as ERROR_CODE, 0x85 as ACK, and any other header as Unknown.
            switch (intArray.get(0)) {
                case 0x84:
                    packetKind = "ERROR_CODE";
                    break;
                case 0x85:
                    packetKind = "ACK";
                    break;
            }
            LogUtil.w(TAG, "received :" + packetKind + "   Header:0x" + Integer.toHexString(intArray.get(0)) + "   list size:" + size);
        } else {
            LogUtil.e(TAG, "empty list!");
        }
    }

    @Override
    public String getText(int key, BluetoothGatt gatt) {
        // Keys that match no case map to ACTION_GATT_CONNECTED.
        String text = "com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_GATT_CONNECTED";
        switch (key) {
            case 0x13:
                text = "com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_GATT_AVAILABLE";
                break;
            case 0x11:
                text = "com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_GATT_DISCONNECTED";
                break;
            case 0x12:
                // Only key 0x12 reads gatt; it saves the address under the slot-1 key with apply
                // and records the device in BleDeviceStore.
                String connDeviceAddress = gatt.getDevice().getAddress();
                String connDeviceName = gatt.getDevice().getName();
                prefs.edit().putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", connDeviceAddress).apply();
                BleDeviceStore.bind(connDeviceAddress, connDeviceName, this);
                text = "com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_GATT_SERVICES_DISCOVERED";
                break;
        }
        return text;
    }

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        android.util.Log.v(TAG, "--onBind()--");
        // Returns a new LocalBinder on each bind; LocalBinder declares no members, so a bound
        // client gets only a plain Binder.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
    }

}
