/*
 * Handler that treats a message's what value as a device slot. It clears that slot's forgotten
 * flag and broadcasts a connect order carrying the slot's saved device address. Slots 1 to 4 are
 * matched explicitly, and any other what value, such as 0 or 6, is handled as slot 5. The address
 * is read from shared preferences with a null default, so a slot with nothing saved sends a null
 * extra.
 */
package app.alarm;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;
import app.seiko.log.LogUtil;

public class ReconnectHandler extends Handler {
    public final MainActivity mainActivity;

    public ReconnectHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        int slot = message.what;
        // The log line records which slot is being reconnected.
        LogUtil.error(MainActivity.TAG, "连接上，断开五分钟后重连：" + slot);
        String address;
        Intent broadcastIntent;
        if (slot == 1) {
            // The forgotten flag is cleared before the broadcast goes out.
            BLEservice1.deviceForgotten = false;
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
            // Each branch reads the DEVICE_ADDRESS key whose number matches its connect action, so
            // the slot and its address stay paired.
            address = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null);
        } else if (slot == 2) {
            BLEservice2.deviceForgotten = false;
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
            address = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null);
        } else if (slot == 3) {
            BLEservice3.deviceForgotten = false;
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
            address = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null);
        } else if (slot == 4) {
            BLEservice4.deviceForgotten = false;
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
            address = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null);
        } else {
            BLEservice5.deviceForgotten = false;
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
            address = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null);
        }
        // All five branches share one extra key, so receivers read the address the same way
        // whatever the slot. For example, what 3 sends CONNECT_3 with the DEVICE_ADDRESS_3 value.
        broadcastIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS", address);
        mainActivity.sendBroadcast(broadcastIntent);
    }
}
