/*
 * Shows a live date and clock and offers two ways on, the tutorial or a jump straight to
 * MainActivity. Both buttons finish this screen. On each resume it checks connectivity. When
 * online, it removes any pending clockTick and runs NtpSyncRunnable on a new thread. When offline,
 * it draws the device time at once and posts clockTick after 1 s. A connectivity receiver is
 * registered in onCreate and unregistered in onDestroy. updateClock is the shared rendering step,
 * which formats the date by country and the time by the device's 12/24-hour setting.
 */
package com.spark.reac.seikoclock_b01;

import android.support.v7.app.AppCompatActivity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.alarm.ClockTickRunnable;
import app.alarm.LocalizedDateNames;
import app.alarm.NetworkChangeReceiver;
import app.alarm.NetworkUtil;
import app.alarm.NtpSyncRunnable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SelectionActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = SelectionActivity.class.getSimpleName();
    public TextView dateView;
    public TextView timeView;

    public TextView amPmView;
    public Button tutorialButton;
    public Button skipButton;

    // 状态
    public boolean networkClockRunning = false;

    // 依赖
    public Handler uiHandler = new Handler();
    /**
     * Posted on uiHandler. It is removed before network sync starts and again in onDestroy.
     */
    public Runnable clockTick = new ClockTickRunnable(SelectionActivity.this);
    public BroadcastReceiver networkReceiver = new NetworkChangeReceiver(SelectionActivity.this);


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial_bt:
                Intent intent = new Intent(SelectionActivity.this, TurtorialActivity.class);
                startActivity(intent);
                // Finishing means back from the next screen does not return here.
                finish();
                break;
            case R.id.skip_bt:
                Intent mainIntent = new Intent(SelectionActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);

        dateView = findViewById(R.id.date_tv);
        timeView = findViewById(R.id.time_tv);
        amPmView = findViewById(R.id.am_pm_tv);
        tutorialButton = findViewById(R.id.tutorial_bt);
        skipButton = findViewById(R.id.skip_bt);


        tutorialButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // Listens for CONNECTIVITY_ACTION. This registration is paired with the single unregister
        // in onDestroy.
        registerReceiver(networkReceiver, buildNetworkFilter());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkReceiver);
        networkClockRunning = false;
        // Removes a pending tick so none runs against a destroyed activity.
        uiHandler.removeCallbacks(clockTick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to this screen chooses the time source again.
        boolean connected = NetworkUtil.isNetworkConnected(SelectionActivity.this);
        if (connected) {
            Log.e(TAG, "网络可用。。");
            startNetworkSync();
        } else {
            startOfflineClock();
            Log.e(TAG, "网络不可用！！");
        }
    }

    /**
     * 网络可用时调用
     */
    public void startNetworkSync() {
        // Drops any queued device-clock tick before the network path takes over.
        uiHandler.removeCallbacks(clockTick);
        // Runs on its own thread, off the UI thread.
        new Thread(new NtpSyncRunnable(SelectionActivity.this)).start();
    }

    /**
     * Sets views, so it must be called on the UI thread.
     */
    public void updateClock(Date now) {
        LocalizedDateNames localizedDateNames = new LocalizedDateNames(getResources());
        // 获取年月日
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        String dateText;
        // Japan gets month, day and weekday with 月 and 日 markers; other countries get weekday,
        // day and month.
        if (getCountryCode().equals("JP")) {
            String month = localizedDateNames.getMonthName(cal);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String week = localizedDateNames.getWeekdayName(cal);
            // Month and weekday names come from LocalizedDateNames. The numeric day sits between
            // the 月 and 日 markers.
            dateText = month + "月" + day + "日" + " " + week;
        } else {
            String month = localizedDateNames.getMonthName(cal);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String week = localizedDateNames.getWeekdayName(cal);
            // Example: day 5 becomes "<weekday>, 5 <month>".
            dateText = week + ", " + day + " " + month;
        }

        this.dateView.setText(dateText);

        boolean is24 = DateFormat.is24HourFormat(SelectionActivity.this);
        if (is24) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            timeView.setText(format.format(now));
            // INVISIBLE keeps the label's layout space, so the time text does not shift.
            amPmView.setVisibility(View.INVISIBLE);
        } else {
            // KK gives hours 00 to 11. For example, 13:05:09 shows as 01:05:09, and noon or
            // midnight shows 00.
            SimpleDateFormat format = new SimpleDateFormat("KK:mm:ss");
            timeView.setText(format.format(now));
            amPmView.setVisibility(View.VISIBLE);
            amPmView.setText(localizedDateNames.getAmPm(cal));
        }
    }

    public void startOfflineClock() {
        // Ends the network clock when falling back to the device clock.
        networkClockRunning = false;
        Date now = new Date();
        updateClock(now);
        // The first redraw is done at once, and the next one is left to clockTick after 1 s.
        uiHandler.postDelayed(clockTick, 1000);
    }

    public IntentFilter buildNetworkFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    public String getCountryCode() {
        // Country code only, so a Japanese-language locale set to another country does not give
        // "JP".
        return Locale.getDefault().getCountry();
    }


}
