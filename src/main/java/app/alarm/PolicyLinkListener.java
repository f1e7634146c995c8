/*
 * Opens the privacy policy web page from the policy screen. Whichever app handles ACTION_VIEW for
 * that address shows it.
 */
package app.alarm;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.spark.reac.seikoclock_b01.PrivacyPolicyActivity;

/**
 * Opens the privacy policy page with ACTION_VIEW. startActivity throws ActivityNotFoundException if
 * no app can handle the link.
 */
public class PolicyLinkListener implements View.OnClickListener {
    public final PrivacyPolicyActivity privacyPolicyActivity;

    public PolicyLinkListener(PrivacyPolicyActivity privacyPolicyActivity) {
        this.privacyPolicyActivity = privacyPolicyActivity;
    }

    @Override
    public void onClick(View v) {
        // Uri.parse does not check the address; a bad one fails only when an app tries to open it.
        Uri uri = Uri.parse("https://www.vendor.example/support/privacy-policy/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        privacyPolicyActivity.startActivity(intent);
    }
}
