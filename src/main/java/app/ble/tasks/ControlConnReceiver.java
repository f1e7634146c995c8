/*
 * A receiver bound to ControlConnService2 that turns system Bluetooth state changes, connect and
 * disconnect order broadcasts, minute ticks and per-service stop broadcasts into calls on that
 * service. An adapter STATE_ON calls controlAllServices(true) and STATE_OFF calls
 * controlAllServices(false). Each BLE_ORDER_CONNECT_n calls controlService with the intent's
 * address, the matching BLEservice class and true. Each STOP_SERVICE for service n first
 * broadcasts UNBIND_SERVICE_n, then calls controlService with null, that class and false. On a
 * tick at a three-hour mark while MainActivity.activityAlive is false, it does the same for all
 * five classes, clears ControlConnService2.started and stops the control service.
 */
package app.ble.tasks;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.seiko.log.LogUtil;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;
import com.spark.reac.seikoclock_b01.ble_service.ControlConnService2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ControlConnReceiver extends BroadcastReceiver
{
    private final ControlConnService2 service;

    public ControlConnReceiver(ControlConnService2 service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Read for every action but used only by the BLE_ORDER_CONNECT_n branches; a missing extra
        // gives null.
        final String address = intent.getStringExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS");
        // Actions are compared in order and the first match wins; an action that matches none of
        // them is ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {//系统蓝牙开关状态变化
            // A missing extra defaults to -1. That value matches neither STATE_ON nor STATE_OFF,
            // so nothing is done.
            final int preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            LogUtil.info(ControlConnService2.TAG, "BlueTooth state: " + " preState:" + preState +
                    service.stateName(preState) + "  curState:" + state +
                    service.stateName(state));
            // Intermediate states such as turning on or turning off fall through without any call.
            if (state == BluetoothAdapter.STATE_ON)
            {
                service.controlAllServices(true);
            } else if (state == BluetoothAdapter.STATE_OFF)
            {
                service.controlAllServices(false);
            }
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1"))
        {
            LogUtil.error(ControlConnService2.TAG, "BLE_ORDER_CONNECT_1");
            service.controlService(address, BLEservice1.class, true);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2"))
        {
            LogUtil.error(ControlConnService2.TAG, "BLE_ORDER_CONNECT_2");
            service.controlService(address, BLEservice2.class, true);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3"))
        {
            LogUtil.error(ControlConnService2.TAG, "BLE_ORDER_CONNECT_3");
            service.controlService(address, BLEservice3.class, true);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4"))
        {
            LogUtil.error(ControlConnService2.TAG, "BLE_ORDER_CONNECT_4");
            service.controlService(address, BLEservice4.class, true);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5"))
        {
            LogUtil.error(ControlConnService2.TAG, "BLE_ORDER_CONNECT_5");
            service.controlService(address, BLEservice5.class, true);
        }  else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_ALL"))
        {
            LogUtil.error(ControlConnService2.TAG, "BLE_ORDER_CONNECT_ALL");
            service.controlAllServices(true);
        } else if (action.equals("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_DISCONNECT_ALL"))
        {
            LogUtil.error(ControlConnService2.TAG, "BLE_ORDER_DISCONNECT_ALL");
            service.controlAllServices(false);
        } else if (action.equals(Intent.ACTION_TIME_TICK))
        {
            LogUtil.error(ControlConnService2.TAG, "时间变化了");
            // While MainActivity.activityAlive is true, the tick is ignored.
            if (MainActivity.activityAlive)return;
            Date d = new Date();
            // "HH" is the 24-hour clock in the default time zone, so the eight strings below are
            // every third hour. Ticks arrive once a minute, so 15:00 matches once and 15:01 does
            // not.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String time = sdf.format(d);
            LogUtil.error(ControlConnService2.TAG, "时间：" + time);

            if (time.equals("00:00") || time.equals("03:00") || time.equals("06:00") || time.equals("09:00") || time.equals("12:00") || time.equals("15:00") || time.equals("18:00") || time.equals("21:00"))
            {
                // All five services get the same false flag and a null address.
                boolean controlBind=false;
                service.controlService(null, BLEservice1.class, controlBind);
                service.controlService(null, BLEservice2.class, controlBind);
                service.controlService(null, BLEservice3.class, controlBind);
                service.controlService(null, BLEservice4.class, controlBind);
                service.controlService(null, BLEservice5.class, controlBind);
                // This static flag is reset before the control service is asked to stop itself.
                ControlConnService2. started = false;


                service.stopSelf();
            }
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.STOP_SERVICE"))
        {//解除第一个连接的绑定
            LogUtil.error(ControlConnService2.TAG, "action:" + action);
            // The unbind broadcast is sent before controlService is called with false for the same
            // class; the same order applies in each STOP_SERVICE branch below.
            Intent intent1 = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_1");
            service.sendBroadcast(intent1);
            service.controlService(null, BLEservice1.class, false);

        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.STOP_SERVICE"))
        {//解除第二个连接的绑定
            LogUtil.error(ControlConnService2.TAG, "action:" + action);
            Intent intent1 = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_2");
            service.sendBroadcast(intent1);
            service.controlService(null, BLEservice2.class, false);
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.STOP_SERVICE"))
        {//解除第三个连接的绑定
            LogUtil.error(ControlConnService2.TAG, "action:" + action);
            Intent intent1 = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_3");
            service.sendBroadcast(intent1);
            service.controlService(null, BLEservice3.class, false);
        } else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.STOP_SERVICE"))
        {//解除第四个连接的绑定
            LogUtil.error(ControlConnService2.TAG, "action:" + action);
            Intent intent1 = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_4");
            service.sendBroadcast(intent1);
            service.controlService(null, BLEservice4.class, false);
        }else if (action.equals("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.STOP_SERVICE"))
        {//解除第五个连接的绑定
            LogUtil.error(ControlConnService2.TAG, "action:" + action);
            Intent intent1 = new Intent("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_5");
            service.sendBroadcast(intent1);
            service.controlService(null, BLEservice5.class, false);
        }
    }
}
