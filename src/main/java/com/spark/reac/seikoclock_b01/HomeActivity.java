/*
 * Launch screen that shows the app version, cancels five fixed notifications and then moves on
 * through toMain. The user's consent is kept in shared preferences under USER_NOTICE. If consent
 * was given earlier, toMain runs after 3 s. If not, UserNoticeDailog opens with request 297: a
 * true answer is saved and toMain runs after 1 s, while a false answer is saved and the screen
 * finishes. onDestroy removes a pending toMain so it cannot fire after the activity is gone.
 */
package com.spark.reac.seikoclock_b01;

import android.support.v7.app.AppCompatActivity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import app.alarm.HomeToMainRunnable;
import app.seiko.log.LogUtil;

public class HomeActivity extends AppCompatActivity {

    public static final String SHARE_PRE_STR = "com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR";
    /**
     * Opened in onCreate. onActivityResult writes to it, so it must be set before a result can
     * arrive.
     */
    public SharedPreferences prefs;
    private final String USER_NOTICE = "com.spark.reac.seikoclock_b01.USER_NOTICE";
    private final String NOTIFICATION_ID = "com.spark.reac.seikoclock_b01.HomeActivity.NOTIFICATION_ID";
    public static final String TAG = HomeActivity.class.getSimpleName();
    public Handler handler = new Handler();
    public TextView verText;
    /**
     * Posted on handler with a delay and removed again in onDestroy.
     */
    public Runnable toMain = new HomeToMainRunnable(this);


    /**
     * Left empty, so permission results are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // MyReceiver opens the same file with the same mode, so both read the same data.
        prefs = getSharedPreferences(SHARE_PRE_STR, Context.MODE_MULTI_PROCESS);//多进程
        // Defaults to false, so the first launch always shows the notice.
        boolean noticeAccepted = prefs.getBoolean(USER_NOTICE,false);
        if (noticeAccepted) {
            handler.postDelayed(toMain, 3000);
        } else {
            startActivityForResult(new Intent(HomeActivity.this, UserNoticeDailog.class), 297);
        }


        //show version
        verText = findViewById(R.id.version_tv);
        String ver =  getResources().getString(R.string.app_version);
        verText.setText(new StringBuilder("ver ").append(ver).toString());


        //进入app后删除推送
        Intent intent = getIntent();
        // Read with a default of 0 and only logged. The cancels below use fixed ids whatever this
        // value is.
        int id = intent.getIntExtra(NOTIFICATION_ID,0);
        LogUtil.e(TAG, "id:" + id);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that has no notification showing does nothing.
        notificationManager.cancel(111111);
        notificationManager.cancel(222222);
        notificationManager.cancel(333333);
        notificationManager.cancel(444444);
        notificationManager.cancel(555555);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 297:
                // Any other result code leaves the preference untouched and posts nothing, so this
                // screen stays open.
                if(resultCode==29853){
                    boolean dailogResult = data.getBooleanExtra("UserNoticeDailog.RESULT_STATUS",false);
                    // A false answer is saved too, so the notice comes back on the next launch.
                    prefs.edit().putBoolean(USER_NOTICE,dailogResult).apply();
                    if(!dailogResult){
                        finish();
                    }else{
                        handler.postDelayed(toMain, 1000);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(toMain);
    }
}
