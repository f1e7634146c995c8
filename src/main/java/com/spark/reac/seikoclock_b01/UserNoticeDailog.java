/*
 * Consent dialog that HomeActivity starts with request 297. It returns result code 29853 with a
 * boolean under "UserNoticeDailog.RESULT_STATUS". OK counts only when the agree box is ticked.
 * Back is ignored, and the privacy link opens the policy screen on top of this one.
 */
package com.spark.reac.seikoclock_b01;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

public class UserNoticeDailog extends Activity implements View.OnClickListener {

    public CheckBox agreeCB ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailog_user_notice_new);
        agreeCB = findViewById(R.id.agree_cb);
        findViewById(R.id.privacy_policy_tv).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        findViewById(R.id.ok_bt).setOnClickListener(this);
    }

    //禁止回退
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.privacy_policy_tv:
                Intent policyIntent = new Intent(UserNoticeDailog.this,PrivacyPolicyActivity.class);
                startActivity(policyIntent);
                // Does not finish, so the user returns to this dialog after reading the policy.
                break;
            case R.id.cancel_bt:
                intent.putExtra("UserNoticeDailog.RESULT_STATUS",false);//不同意返回false
                // Cancel gives false, and HomeActivity then saves false and finishes.
                setResult(29853,intent);
                finish();
                break;
            case R.id.ok_bt:
                if(!agreeCB.isChecked()){
                    // Unticked box: only a toast is shown, no result is set, and the dialog stays
                    // open.
                    Toast.makeText(this,"您未同意相关协议和政策",Toast.LENGTH_LONG).show();
                }else{
                    intent.putExtra("UserNoticeDailog.RESULT_STATUS",true);
                    setResult(29853,intent);
                    finish();
                }
                break;
        }
    }
}
