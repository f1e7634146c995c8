/*
 * Bound Android service for the fourth clock slot, written as overrides of BleGattCommandSenderV2
 * that supply UUIDs, packet handling and gatt access. After service discovery, startAfterDiscovery
 * sends either the phone ID in a 55 packet on a first connection or a 56 ID-check request. A 57
 * reply carrying the watch's stored ID either hands off to a BleService4StartTask or unbinds the
 * device, wipes its saved address and sync time, and stops the service. Reply 147 launches a retry
 * task and 145 broadcasts that a sync finished. getText turns connection event codes into the
 * broadcast actions below and, on 18, saves and binds the device. State carried between calls is
 * the static firstConnect and deviceForgotten flags and the per-instance pinInProgress flag.
 */
package com.spark.reac.seikoclock_b01.ble_service;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.alarm.DeviceIdUtil;
import app.ble.conn.BleGattCommandSenderV2;
import app.seiko.log.LogUtil;
import app.ble.tasks.BleService4RetryTask;
import app.ble.tasks.BleService4StartTask;
import app.store.BleDeviceStore;

import java.util.ArrayList;
import java.util.UUID;

public class BLEservice4 extends BleGattCommandSenderV2 {

    // Log 頭
    public static final String TAG = BLEservice4.class.getSimpleName();
    /**
     * Each action is prefixed with this class's full name so receivers can tell it from
     * BLEservice5's; getText picks among the first four, and handlePacketWithGatt broadcasts the
     * last two.
     */
    public static final String ACTION_GATT_CONNECTED = "com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_AVAILABLE = "com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_GATT_AVAILABLE";
    public static final String ACTION_SYNC_FINISH = "com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_SYNC_FINISH";
    public static final String ACTION_FORGET_DEVICE = "com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_FORGET_DEVICE";

    /**
     * Extra key for the address on ACTION_SYNC_FINISH; unlike CONN_DEVICE_NAME it has no class
     * prefix, so BLEservice5 uses the same key string.
     */
    public static final String CONN_DEVICE_ADDRESS = "CONN_DEVICE_ADDRESS";
    public static final String CONN_DEVICE_NAME = "BLEservice4.CONN_DEVICE_NAME";

    /**
     * Preference key for the last sync time; the ID-mismatch path in handlePacketWithGatt resets
     * it to 0.
     */
    public static final String LAST_SYNC_TIME_DATE = "BLEservice4.LAST_SYNC_TIME_DATE";

    /**
     * Returned by getGatt and replaced by setGatt; handlePacketWithGatt and getText use their own
     * gatt parameter, not this field.
     */
    public BluetoothGatt gatt;

    // ******* 靜態變數 *******
    public static final java.util.UUID UUID_SERVICE = java.util.UUID.fromString("00005301-0000-0041-4C50-574953450000");
    public static final java.util.UUID UUID_WRITE = java.util.UUID.fromString("00005302-0000-0041-4C50-574953450000");
    public static final java.util.UUID UUID_NOTIFY = java.util.UUID.fromString("00005303-0000-0041-4C50-574953450000");
    /**
     * Static, so every instance shares it. It is set to true when the watch reports a different
     * phone ID, and nothing in this class sets it back to false. isUserDisconnect returns this
     * value.
     */
    public static boolean deviceForgotten = false;
    /**
     * Static; startAfterDiscovery reads it once and clears it after sending, and nothing in this
     * class sets it true, so it must be set before startAfterDiscovery runs for the phone ID to be
     * sent.
     */
    public static boolean firstConnect = false;
    /**
     * Per-instance guard set when a 57 reply is handled and cleared only by a 145 reply, so
     * further 57 replies in between are ignored.
     */
    public boolean pinInProgress;


    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public UUID getUuid(int uuidType) {
        UUID uuid = UUID_SERVICE;
        // 33 selects the write characteristic and 34 the notify characteristic. Any other value
        // falls back to the service UUID.
        switch (uuidType) {
            case 33:
                uuid = UUID_WRITE;
                break;
            case 34:
                uuid = UUID_NOTIFY;
                break;
        }
        return uuid;
    }

    @Override
    public void startAfterDiscovery() {
        // Waits via the base class's sleep(1000) before writing anything to the watch.
        sleep(1000);
        if (firstConnect) {
            // 將MAC位址轉換成數字 並傳送至手錶
            ArrayList<Integer> data = new ArrayList<>();
            data.add(55);
            String mac = DeviceIdUtil.getFormattedAndroidId(this);
            LogUtil.e(TAG, "phoneMac(First): " + mac);
            mac = mac.replace(":", "");
            // Each pair of hex digits becomes one value; for an ID "0a:1b:ff" the stripped
            // "0a1bff" yields 10, 27 and 255, so the packet is [55, 10, 27, 255].
            for (int i = 0; i < mac.length(); i += 2) {
                data.add(Integer.parseInt(mac.substring(i, i + 2), 16));
            }
            sendPacket(TAG, data, false);
        } else {
            // 傳送位址確認命令至手錶
            sendPacket(TAG, buildPacket(56), false);
        }
        // Cleared on both branches, so later discoveries send only the 56 check until the flag is
        // set again.
        firstConnect = false;
    }

    @Override
    public void handlePacket(ArrayList<Integer> data) {
        // Logging only: 132 and 133 get names, any other header logs as Unknown, and a null or
        // empty list logs an error.
        if (data != null && !data.isEmpty()) {
            int size = data.size();
            int header = data.get(0);
            String packetKind = "Unknown";
            switch (header) {
                case 132:
                    packetKind = "ERROR_CODE";
                    break;
                case 133:
                    packetKind = "ACK";
                    break;
            }
            LogUtil.w(TAG, "received :" + packetKind + "   Header:0x" + Integer.toHexString(data.get(0)) + "   list size:" + size);
        } else {
            LogUtil.e(TAG, "empty list!");
        }
    }

    @Override
    public void handlePacketWithGatt(ArrayList<Integer> data, BluetoothGatt gatt) {
        // Every incoming packet cancels the pending resend, including headers this switch does not
        // handle.
        cancelResend();
        // 依命令代號執行對應的動作
        switch (data.get(0)) {
            case 57:
                // While one 57 is being handled, which lasts until a 145 clears the flag, later 57
                // packets are dropped.
                if (pinInProgress) return;
                pinInProgress = true;
                String phoneMac = DeviceIdUtil.getFormattedAndroidId(this);
                String watchMac = "";
                // 將手錶的預設ID格式改成跟手機一樣，方便對照
                for (int i = 1; i < data.size(); i++) {
                    String hexByte = Integer.toHexString(data.get(i));
                    for (int j = hexByte.length(); j < 2; j++) {
                        hexByte = "0" + hexByte;
                    }
                    watchMac = i == 1 ? hexByte : watchMac + ":" + hexByte;
                }
                LogUtil.e(TAG, "phoneMac:" + phoneMac);
                LogUtil.e(TAG, "pinCode:" + watchMac);
                // 確認該段模擬時鐘是否為該使用者之前綁定的時鐘
                if (phoneMac.equalsIgnoreCase(watchMac)) {
                    // 位址相符，在新執行緒中繼續處理
                    new Thread(new BleService4StartTask(BLEservice4.this)).start();
                } else {
                    // 位址不符：通知解除綁定、清除裝置記錄並停止此Service
                    sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_4"));
                    // The stored address is read before it is cleared below so the store can
                    // unbind that device; if none is saved, null is passed.
                    BleDeviceStore.unbind(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null), this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null);
                    editor.putLong(LAST_SYNC_TIME_DATE, 0);
                    // apply writes asynchronously, unlike the commit used in getText.
                    editor.apply();
                    sendBroadcast(new Intent(ACTION_FORGET_DEVICE));
                    // pinInProgress stays true on this path, and the service stops right
                    // after.
                    deviceForgotten = true;
                    stopSelf();
                }
                break;
            case 147:
                // Runs the retry task on its own thread, off the caller.
                new Thread(new BleService4RetryTask(BLEservice4.this)).start();
                break;
            case 145:
                Intent intent = new Intent(ACTION_SYNC_FINISH);
                // Address and name come from the gatt argument, not the gatt field.
                intent.putExtra(CONN_DEVICE_ADDRESS, gatt.getDevice().getAddress());
                intent.putExtra(CONN_DEVICE_NAME, gatt.getDevice().getName());
                sendBroadcast(intent);
                // Clearing the guard lets the next 57 reply be processed.
                pinInProgress = false;
                break;
        }
    }

    // 依連線事件代碼回傳對應的廣播Action
    @Override
    public String getText(int key, BluetoothGatt gatt) {
        // Any key other than 17, 18 or 19 yields ACTION_GATT_CONNECTED.
        String action = ACTION_GATT_CONNECTED;
        switch (key) {
            case 17:
                action = ACTION_GATT_DISCONNECTED;
                break;
            case 18:
                String deviceAddress = gatt.getDevice().getAddress();
                String deviceName = gatt.getDevice().getName();
                // commit writes synchronously, so the address is stored before the bind and before
                // the action is returned; ControlConnService2 reads this key to decide whether to
                // start this service.
                prefs.edit().putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", deviceAddress).commit();
                BleDeviceStore.bind(deviceAddress, deviceName, this);
                action = ACTION_GATT_SERVICES_DISCOVERED;
                break;
            case 19:
                action = ACTION_GATT_AVAILABLE;
                break;
        }
        return action;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "--onBind()--");
        // Each bind returns a new LocalBinder, which has no members, so clients get no handle to
        // this service through it.
        return new LocalBinder();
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
    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    @Override
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public boolean isUserDisconnect() {
        // True once a mismatched 57 reply has been handled anywhere in the process, since the flag
        // is static and this class never resets it.
        return deviceForgotten;
    }

    public class LocalBinder extends Binder {
    }
}
