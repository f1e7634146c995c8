/*
 * A broadcast receiver with an explicit empty constructor and an onReceive that ignores every
 * delivered intent.
 */
package com.spark.reac.seikoclock_b01.wakeService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver2 extends BroadcastReceiver {
    public Receiver2() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
