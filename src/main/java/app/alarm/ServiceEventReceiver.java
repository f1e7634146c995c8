/*
 * Routes broadcasts by their action string to per-slot handlers that update the shared
 * MainActivity's state for five BLE services. A sync-finish action runs the full wrap-up for one
 * slot and queues a reconnect message carrying that slot's number. Forget-device, GATT-disconnect,
 * bind and unbind actions each change only the fields of their own slot. Only the first matching
 * action runs for a broadcast, and an unmatched action does nothing. The receiver keeps no state
 * of its own: every flag, address, counter and handler it uses is a field on the activity passed
 * to the constructor.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.seiko.log.LogUtil;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;

public class ServiceEventReceiver extends BroadcastReceiver {
    /**
     * Every branch reads and writes this activity's fields directly, and the bind, unbind and
     * broadcast calls all run through the activity's context.
     */
    public final MainActivity mainActivity;

    public ServiceEventReceiver(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Read once and compared against literal actions in order: sync-finish, connectivity,
        // forget, disconnect, bind, then unbind.
        String action = intent.getAction();

        // Sync-finish order is the same for every slot: mark pending, report the connection if not
        // yet synced, report sync done, set the forgotten flag, ask the service to stop, then
        // schedule the reconnect message.
        if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_SYNC_FINISH")) {
            LogUtil.e(MainActivity.TAG, "BLEservice1.ACTION_SYNC_FINISH");

            // Set before any MainActivity callback below runs, so a callback that reads it already
            // sees true.
            mainActivity.service1Pending = true;

            // The address extra uses a key shared by all five slots, while the name uses a
            // slot-prefixed key. Either value is null if the sending service left that extra out.
            String dev1Address = intent.getStringExtra("CONN_DEVICE_ADDRESS");
            String dev1Name = intent.getStringExtra("BLEservice1.CONN_DEVICE_NAME");
            // Captured before onDeviceConnected runs, so onDeviceSyncDone learns whether an
            // address was known beforehand even if that call assigns address1. The second argument
            // is read afterwards and reflects any such change.
            boolean hadAddress1 = mainActivity.address1 != null;
            // When service1Synced is already true the connection was reported earlier, so only the
            // sync-done step runs. ConnectFlagResetTask or a GATT-disconnect broadcast clears the
            // flag again.
            if (!mainActivity.service1Synced)
                mainActivity.onDeviceConnected(1, true, dev1Name, dev1Address);
            mainActivity.onDeviceSyncDone(hadAddress1, mainActivity.address1);

            // A static field on the service class, so it is set without a bound instance. It is
            // written before the stop broadcast goes out.
            BLEservice1.deviceForgotten = true;

            Intent closeConnection = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.STOP_SERVICE");
            mainActivity.sendBroadcast(closeConnection);

            // The message's what value is the slot number, 1 here, and it is delivered after 60000
            // ms, one minute after sync finished. Each sync-finish queues another message, so two
            // finishes within a minute queue two.
            mainActivity.reconnectHandler.sendEmptyMessageDelayed(1, 60000);
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.ACTION_SYNC_FINISH")) {
            // Same steps as slot 1, using slot-2 fields, the BLEservice2 name key and reconnect
            // message 2.
            LogUtil.e(MainActivity.TAG, "BLEservice2.ACTION_SYNC_FINISH");

            mainActivity.service2Pending = true;

            String dev2Address = intent.getStringExtra("CONN_DEVICE_ADDRESS");
            String dev2Name = intent.getStringExtra("BLEservice2.CONN_DEVICE_NAME");
            boolean hadAddress2 = mainActivity.address2 != null;
            if (!mainActivity.service2Synced)
                mainActivity.onDeviceConnected(2, true, dev2Name, dev2Address);
            mainActivity.onDeviceSyncDone(hadAddress2, mainActivity.address2);

            BLEservice2.deviceForgotten = true;

            Intent closeConnection = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.STOP_SERVICE");
            mainActivity.sendBroadcast(closeConnection);

            mainActivity.reconnectHandler.sendEmptyMessageDelayed(2, 60000);
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.ACTION_SYNC_FINISH")) {
            // Same steps as slot 1, using slot-3 fields, the BLEservice3 name key and reconnect
            // message 3.
            LogUtil.e(MainActivity.TAG, "BLEservice3.ACTION_SYNC_FINISH");

            mainActivity.service3Pending = true;

            String dev3Address = intent.getStringExtra("CONN_DEVICE_ADDRESS");
            String dev3Name = intent.getStringExtra("BLEservice3.CONN_DEVICE_NAME");
            boolean hadAddress3 = mainActivity.address3 != null;
            if (!mainActivity.service3Synced)
                mainActivity.onDeviceConnected(3, true, dev3Name, dev3Address);
            mainActivity.onDeviceSyncDone(hadAddress3, mainActivity.address3);

            BLEservice3.deviceForgotten = true;

            Intent closeConnection = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.STOP_SERVICE");
            mainActivity.sendBroadcast(closeConnection);

            mainActivity.reconnectHandler.sendEmptyMessageDelayed(3, 60000);
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_SYNC_FINISH")) {
            // Same steps as slot 1, using slot-4 fields, the BLEservice4 name key and reconnect
            // message 4.
            LogUtil.e(MainActivity.TAG, "BLEservice4.ACTION_SYNC_FINISH");

            mainActivity.service4Pending = true;

            String dev4Address = intent.getStringExtra("CONN_DEVICE_ADDRESS");
            String dev4Name = intent.getStringExtra("BLEservice4.CONN_DEVICE_NAME");
            boolean hadAddress4 = mainActivity.address4 != null;
            if (!mainActivity.service4Synced)
                mainActivity.onDeviceConnected(4, true, dev4Name, dev4Address);
            mainActivity.onDeviceSyncDone(hadAddress4, mainActivity.address4);

            BLEservice4.deviceForgotten = true;

            Intent closeConnection = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.STOP_SERVICE");
            mainActivity.sendBroadcast(closeConnection);

            mainActivity.reconnectHandler.sendEmptyMessageDelayed(4, 60000);
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.ACTION_SYNC_FINISH")) {
            // Same steps as slot 1, using slot-5 fields, the BLEservice5 name key and reconnect
            // message 5.
            LogUtil.e(MainActivity.TAG, "BLEservice5.ACTION_SYNC_FINISH");

            mainActivity.service5Pending = true;

            String dev5Address = intent.getStringExtra("CONN_DEVICE_ADDRESS");
            String dev5Name = intent.getStringExtra("BLEservice5.CONN_DEVICE_NAME");
            boolean hadAddress5 = mainActivity.address5 != null;
            if (!mainActivity.service5Synced)
                mainActivity.onDeviceConnected(5, true, dev5Name, dev5Address);
            mainActivity.onDeviceSyncDone(hadAddress5, mainActivity.address5);

            BLEservice5.deviceForgotten = true;

            Intent closeConnection = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.STOP_SERVICE");
            mainActivity.sendBroadcast(closeConnection);

            mainActivity.reconnectHandler.sendEmptyMessageDelayed(5, 60000);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            conMan.getActiveNetworkInfo();
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_FORGET_DEVICE")) {
            // Each forget broadcast lowers pairedCount by one, with no lower bound here, so a
            // repeated broadcast for the same slot counts twice. The slot's user-enabled flag is
            // cleared before showSyncingState is called, so that call runs with the new count and
            // flag.
            mainActivity.pairedCount--;
            mainActivity.userService1Enabled = false;
            mainActivity.showSyncingState();
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.ACTION_FORGET_DEVICE")) {
            // Same as slot 1: one fewer paired device and slot 2 disabled.
            mainActivity.pairedCount--;
            mainActivity.userService2Enabled = false;
            mainActivity.showSyncingState();
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.ACTION_FORGET_DEVICE")) {
            // Same as slot 1 for slot 3.
            mainActivity.pairedCount--;
            mainActivity.userService3Enabled = false;
            mainActivity.showSyncingState();
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_FORGET_DEVICE")) {
            mainActivity.pairedCount--;
            mainActivity.userService4Enabled = false;
            mainActivity.showSyncingState();
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.ACTION_FORGET_DEVICE")) {
            mainActivity.pairedCount--;
            mainActivity.userService5Enabled = false;
            mainActivity.showSyncingState();
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_GATT_DISCONNECTED")) {
            // Only the synced flag is cleared; the pending flag, address and binding stay as they
            // are. The next sync-finish for this slot therefore reports the connection again.
            mainActivity.service1Synced = false;
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.ACTION_GATT_DISCONNECTED")) {
            // Same as slot 1 for slot 2; slots 3 to 5 follow below.
            mainActivity.service2Synced = false;
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.ACTION_GATT_DISCONNECTED")) {
            mainActivity.service3Synced = false;
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_GATT_DISCONNECTED")) {
            mainActivity.service4Synced = false;
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.ACTION_GATT_DISCONNECTED")) {
            mainActivity.service5Synced = false;
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_1")) {
            // BIND_AUTO_CREATE creates the service if it is not running. bindService returns false
            // when the binding cannot be made, and that result is stored so the unbind branch
            // knows whether there is anything to release.
            Intent intent1 = new Intent(mainActivity, BLEservice1.class);
            mainActivity.service1Bound = mainActivity.bindService(intent1, mainActivity.service1Connection, Context.BIND_AUTO_CREATE);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_2")) {
            // Same binding steps as slot 1, with slot 2's service class, connection and bound
            // flag; slots 3 to 5 repeat the pattern.
            Intent intent2 = new Intent(mainActivity, BLEservice2.class);
            mainActivity.service2Bound = mainActivity.bindService(intent2, mainActivity.service2Connection, Context.BIND_AUTO_CREATE);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_3")) {
            Intent intent3 = new Intent(mainActivity, BLEservice3.class);
            mainActivity.service3Bound = mainActivity.bindService(intent3, mainActivity.service3Connection, Context.BIND_AUTO_CREATE);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_4")) {
            Intent intent4 = new Intent(mainActivity, BLEservice4.class);
            mainActivity.service4Bound = mainActivity.bindService(intent4, mainActivity.service4Connection, Context.BIND_AUTO_CREATE);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_5")) {
            Intent intent5 = new Intent(mainActivity, BLEservice5.class);
            mainActivity.service5Bound = mainActivity.bindService(intent5, mainActivity.service5Connection, Context.BIND_AUTO_CREATE);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_1")) {
            // The bound check keeps a repeated unbind broadcast from calling unbindService on a
            // connection that is no longer registered, which Android rejects with an
            // IllegalArgumentException. The flag is cleared only after the call.
            if (mainActivity.service1Bound) {
                mainActivity.unbindService(mainActivity.service1Connection);
                mainActivity.service1Bound = false;
            }
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_2")) {
            // Same guarded unbind as slot 1 for slot 2; slots 3 to 5 repeat it with their own
            // connection and flag.
            if (mainActivity.service2Bound) {
                mainActivity.unbindService(mainActivity.service2Connection);
                mainActivity.service2Bound = false;
            }
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_3")) {
            if (mainActivity.service3Bound) {
                mainActivity.unbindService(mainActivity.service3Connection);
                mainActivity.service3Bound = false;
            }
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_4")) {
            if (mainActivity.service4Bound) {
                mainActivity.unbindService(mainActivity.service4Connection);
                mainActivity.service4Bound = false;
            }
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_5")) {
            if (mainActivity.service5Bound) {
                mainActivity.unbindService(mainActivity.service5Connection);
                mainActivity.service5Bound = false;
            }
        }
    }
}
