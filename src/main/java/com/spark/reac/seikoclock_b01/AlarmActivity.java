/*
 * Shows the alarm layout and starts ControlConnService2 each time it is created. Starting a
 * service that is already running only delivers another start command.
 */
package com.spark.reac.seikoclock_b01;

import android.support.v7.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;

import com.spark.reac.seikoclock_b01.ble_service.ControlConnService2;

public class AlarmActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        startService(new Intent(this,ControlConnService2.class));
    }
}
