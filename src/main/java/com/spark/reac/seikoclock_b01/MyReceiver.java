/*
 * Handles the START_SERVICE broadcast. If ControlConnService2 is not yet started, it starts the
 * service, in the foreground on Android O and later, and then schedules eight daily alarms. The
 * alarms are spaced three hours apart at minute 53, all written through an AlarmController that
 * uses the shared preferences of HomeActivity. Any other action is only logged.
 */
package com.spark.reac.seikoclock_b01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.alarm.AlarmController;
import app.alarm.WakeBean;
import app.seiko.log.LogUtil;

import com.spark.reac.seikoclock_b01.ble_service.ControlConnService2;

public class MyReceiver extends BroadcastReceiver {

    public static final String TAG = "MyReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        LogUtil.e(TAG, "action:" + action + "    定时闹钟通知打开！");
        if ("com.spark.reac.seikoclock_b01.START_SERVICE".equals(action)) {

            // Returning here also skips the alarm scheduling below, so alarms are set only when
            // this receiver starts the service.
            if(ControlConnService2.started){//已经启动时直接返回
                return ;
            }
            LogUtil.e(TAG, new StringBuilder("started:").append(ControlConnService2.started).append("    定时打开app 开启").toString());
            Intent serviceIntent = new Intent(context, ControlConnService2.class);
            // From Android O, a service started from the background must be started with
            // startForegroundService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(serviceIntent);
            }else {
                context.startService(serviceIntent);
            }

            //定时打开8组闹钟
            SharedPreferences prefs = context.getSharedPreferences(HomeActivity.SHARE_PRE_STR, Context.MODE_MULTI_PROCESS);
            final int wakeCount = 8;
            final AlarmController wakeController = new AlarmController(context, prefs, wakeCount);
            // Existing alarms are cancelled before the eight are scheduled again.
            wakeController.cancelAllAlarms();
            for(int j=0 ; j < wakeCount; j++){//设置多个重复闹钟
                WakeBean wake = new WakeBean();
                // For j from 0 to 7 this gives hours 2, 5, 8, …, 23, the same hours as
                // MusicScheduler's playHours. For example, j = 3 gives 11:53.
                wake.hour = j*3+2;
                wake.minute = 53;
                wake.sound = null;
                wake.repeatDays = 127;
                wake.stateOn = true;
                wake.cycle = false;
                wakeController.scheduleAlarm(wake,false);
            }

        }
    }
}
