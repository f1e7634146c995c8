/*
 * Broadcast receiver that only calls bothThreadsStopped on the application's TimeSyncManager for
 * every broadcast it gets, ignoring both the intent and the returned value.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.spark.reac.seikoclock_b01.MyApplication;

public class ClockReceiver extends BroadcastReceiver {
    public final MyApplication application;

    public ClockReceiver(MyApplication application) {
        this.application = application;
    }

    // 时钟广播接收
    @Override
    public void onReceive(Context context, Intent intent) {
        //判断两个获取时间的线程是否都已终止
        application.appCore.bothThreadsStopped();
    }
}
