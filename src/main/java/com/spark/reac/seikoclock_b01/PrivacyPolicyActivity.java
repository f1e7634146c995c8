/*
 * Shows the privacy policy layout and connects the back button and the policy link to listeners
 * that are given this activity.
 */
package com.spark.reac.seikoclock_b01;

import android.support.v7.app.AppCompatActivity;

import android.os.Bundle;

import app.alarm.PolicyLinkListener;
import app.alarm.PrivacyClickListener;

public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        findViewById(R.id.back_ib).setOnClickListener(new PrivacyClickListener(PrivacyPolicyActivity.this));

        //隐私政策超链接
        findViewById(R.id.privacy_policy_link_tv).setOnClickListener(new PolicyLinkListener(PrivacyPolicyActivity.this));
    }
}
