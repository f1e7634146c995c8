/*
 * Foreground supervisor service that starts or stops the five per-slot BLE services, using
 * addresses saved in shared preferences. onCreate registers ControlConnReceiver for connect and
 * disconnect orders, the time tick, Bluetooth state changes and each slot's stop action, posts an
 * ongoing notification on Android O and later, starts the MusicScheduler thread and loops an audio
 * resource at zero volume. onStartCommand marks the service started and calls
 * controlAllServices(true), which starts each BLE service whose address key is set. onDestroy
 * releases the player, leaves the foreground, unregisters the receiver and clears the started,
 * running and thread fields.
 */
package com.spark.reac.seikoclock_b01.ble_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.seiko.log.LogUtil;
import app.ble.tasks.ControlConnReceiver;
import app.ble.tasks.MusicScheduler;

import com.spark.reac.seikoclock_b01.R;

public class ControlConnService2 extends Service {

    public static final String TAG = ControlConnService2.class.getSimpleName();
    /**
     * Static: set in onStartCommand and cleared in onDestroy; onCreate alone does not set it.
     */
    public static boolean started = false;
    /**
     * Set false only in onDestroy; this class never reads it.
     */
    public boolean running = true;

    /**
     * Created with this service at field initialisation; registered in onCreate and unregistered
     * in onDestroy, so those calls must stay paired.
     */
    public BroadcastReceiver receiver = new ControlConnReceiver(this);
    /**
     * Static, so it outlives a single instance; onCreate builds it only when null and onDestroy
     * sets it back to null.
     */
    public static Thread musicSchedulerThread = null;
    public MediaPlayer mediaPlayer;


    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.v(TAG, "--onBind()--");
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        LogUtil.v(TAG, "onCreate");
        super.onCreate();

        // 註冊連線控制與藍牙狀態的廣播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_ALL");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_DISCONNECT_ALL");

        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.STOP_SERVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.STOP_SERVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.STOP_SERVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.STOP_SERVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.STOP_SERVICE");

        // From API 33 the receiver is registered as not exported, so it does not receive
        // broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Android O 以上建立通知頻道並呼叫 startForeground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, ControlConnService2.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = (new Notification.Builder(this))
                    .setSmallIcon(R.mipmap.app_icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("SeikoClockB01")
                    .setContentText("SeikoClockB01 is running")
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The builder must get this channel id before build(); the channel uses minimum
                // importance, no lights, no badge and secret lock-screen visibility.
                NotificationChannel channel = new NotificationChannel("SeikoClockB01", "SeikoClockB01", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId("SeikoClockB01");
            }
            Notification notification = builder.build();
            // Notification id 1; startForeground runs the service in the foreground with this
            // notification.
            startForeground(1, notification);
        }

        // 啟動背景執行緒
        if(musicSchedulerThread == null) {
            musicSchedulerThread = new Thread(new MusicScheduler(this));
        }
        musicSchedulerThread.start();

        // 以音量0循環播放音訊
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.wusheng);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.start();
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.v(TAG, "onDestroy");
        // Cleared before teardown so the static flag reads false from the start of onDestroy.
        started = false;
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Passing true also removes the notification posted in onCreate.
        stopForeground(true);

        // Must match the registration in onCreate.
        unregisterReceiver(receiver);
        running = false;
        // Reset to null so the next onCreate builds a fresh scheduler thread.
        musicSchedulerThread = null;
        Log.e(TAG, "uploadGpsThread:" + musicSchedulerThread);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        LogUtil.v(TAG, "onStartCommand");
        // Every start command re-runs this, starting each slot that has a saved address.
        controlAllServices(true);
        // START_NOT_STICKY: after the system kills the service it is not recreated unless a new
        // start is requested.
        return START_NOT_STICKY;
    }

    public final void controlAllServices(boolean start) {
        LogUtil.e(TAG, "ControlAllService()");
        // 依各裝置位址啟動或停止對應的BLE Service
        SharedPreferences prefs = getSharedPreferences("com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR", MODE_MULTI_PROCESS);
        controlService(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null), BLEservice1.class, start);
        controlService(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null), BLEservice2.class, start);
        controlService(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null), BLEservice3.class, start);
        controlService(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null), BLEservice4.class, start);
        controlService(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null), BLEservice5.class, start);
    }

    /**
     * With start false the service is stopped whatever the address; with start true it is started
     * only when the address is non-null, and the address is passed as the DEVICE_ADDRESS extra.
     */
    public final void controlService(String deviceAddress, Class<?> service, boolean start) {
        Intent serviceIntent = new Intent(this, service);
        if (!start) {
            this.stopService(serviceIntent);
        } else if (deviceAddress != null) {
            serviceIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS", deviceAddress);
            this.startService(serviceIntent);
        }
    }

    // 將藍牙狀態代碼轉為可讀名稱
    public final String stateName(int state){
        // Example: BluetoothAdapter.STATE_ON gives "(STATE_ON)", and any value outside the four
        // cases gives "(UnKnown)".
        String name="UnKnown";
        switch (state){
            case BluetoothAdapter.STATE_OFF:
                name="STATE_OFF";break;
            case BluetoothAdapter.STATE_ON:
                name="STATE_ON";break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                name="STATE_TURNING_OFF";break;
            case BluetoothAdapter.STATE_TURNING_ON:
                name="STATE_TURNING_ON";break;
        }
        return "("+name+")";
    }

    /**
     * Has no members, so a client binding to this service gets no reference to it through the
     * binder.
     */
    public class LocalBinder extends Binder {
    }
}
