/*
 * Dialog-style activity that returns the user's yes or no to its caller as a boolean extra, always
 * under result code 7813. Back is ignored, so the activity closes only through its two buttons.
 */
package com.spark.reac.seikoclock_b01;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class BLEAddressPermDailog extends Activity implements View.OnClickListener{

    /**
     * Static flag set in onCreate and never cleared in this class. It tells whether the dialog has
     * been created in this process.
     */
    public static boolean dailogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailog_ble_address_perm);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        findViewById(R.id.ok_bt).setOnClickListener(this);
        dailogShown = true;
    }

    //禁止回退
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.cancel_bt:
                Log.e("TAG", "点击cancel_bt！");
                intent.putExtra("BELAddressPermDailog.RESULT_STATUS",false);//不同意返回false
                // The caller must match result code 7813 and read the key exactly as spelled,
                // "BELAddressPermDailog.RESULT_STATUS".
                setResult(7813,intent);
                finish();
                break;
            case R.id.ok_bt:
                Log.e("TAG", "ok_bt！");
                intent.putExtra("BELAddressPermDailog.RESULT_STATUS",true);
                setResult(7813,intent);
                finish();
                break;
        }
    }
}
