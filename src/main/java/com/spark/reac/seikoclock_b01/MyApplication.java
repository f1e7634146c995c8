/*
 * Application subclass that keeps a static reference to itself and builds the TimeSyncManager with
 * the NTP server taken from NetworkUtil. It posts WatchdogStarter to run 30 s after startup.
 * checkAndroidVersion sets a static flag from the OS release string.
 */
package com.spark.reac.seikoclock_b01;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.alarm.ClockReceiver;
import app.alarm.NetworkUtil;
import app.alarm.TimeSyncManager;
import app.alarm.WatchdogStarter;

public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();
    public static MyApplication instance;
    public TimeSyncManager appCore;
    public static boolean versionSupported = false;

    public MyApplication(){
        // Runs before onCreate, and the created ClockReceiver is not stored in a field here.
        new ClockReceiver(this);
    }

    /**
     * Examples: "5.1.1" passes on its first character, "8.0.0" passes on its first three
     * characters, and "9" or "10" fails. The three-character prefix is taken only when the string
     * is longer than three characters.
     */
    public void checkAndroidVersion(){
        String androidVersion = Build.VERSION.RELEASE;
        Log.e(TAG, "安卓系统版本：" + androidVersion);
        String firstChar = androidVersion.substring(0,1);
        String firstThreeChars = "";
        if(androidVersion.length()>3){
            firstThreeChars = androidVersion.substring(0,3);
        }
        if(firstChar.equals("5")||firstThreeChars.equals("8.1")|| firstThreeChars.equals("8.0")){
            versionSupported = true;
        }else{
            versionSupported = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        this.appCore = new TimeSyncManager(this, NetworkUtil.getNtpServer(this), true);
        // A Handler made in onCreate is bound to the main looper, so WatchdogStarter runs on the
        // main thread 30 s later.
        new Handler().postDelayed(new WatchdogStarter(this), 30 * 1000);
    }
}
