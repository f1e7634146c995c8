/*
 * Runs the app as a foreground service: each start posts an ongoing notification that opens
 * MainActivity, starts one shared KeepAliveRunnable thread and loops a raw audio resource.
 * onDestroy clears the running flag and thread reference and releases the player.
 */
package com.spark.reac.seikoclock_b01.wakeService;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import service.keepalive.KeepAliveRunnable;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;

public class BackGroundService extends Service {

    public Context mContext;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported, so callers must start the service instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy()//重写一下关闭时的方法
    {
        // Cleared first so isRunning reports false; the worker thread is only unreferenced, not
        // interrupted.
        running=false;
        workerThread=null;
        stopForeground(true);
        mediaPlayer.release();
        stopSelf();
        super.onDestroy();
    }

    public boolean running=true;
    public Notification notification;
    /**
     * Static, so one thread object is shared by every instance. onDestroy nulls it so the next
     * start builds a new one.
     */
    public static Thread workerThread=null;

    public MediaPlayer mediaPlayer;

    public static boolean isRunning(BackGroundService backGroundService)
    {
        return backGroundService.running;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //************只有通知后，才能转为前台的服务**********//
        mContext = this;

        Intent mainIntent = new Intent(this, com.spark.reac.seikoclock_b01.MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every start reuse and update one
        // PendingIntent.
        PendingIntent pendingIntent= PendingIntent.getActivity(mContext, 0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new Notification.Builder(mContext)
                .setSmallIcon(R.mipmap.app_icon)
                .setWhen(System.currentTimeMillis())
                .setContentText("SeikoClockB01 is running")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .build();

        // Id 2 is reused on each start, so repeated commands replace one notification rather than
        // adding more.
        startForeground(2, notification);
        //*******************属于是前台运行的通知**********************//

        if(workerThread==null) {
            // Since the field is static, a start while a thread exists creates no second one.
            workerThread=new Thread(new KeepAliveRunnable(this));
            workerThread.start();
        }
        if(mediaPlayer==null)
        {
            // Created once per instance, so later start commands leave the looping player as it
            // is.
            mediaPlayer =MediaPlayer.create(this,R.raw.wusheng);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }

        // The system recreates the service after killing it.
        return START_STICKY;
    }
}
