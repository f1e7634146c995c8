/*
 * Closes the privacy policy screen when its back button is tapped, returning to whichever screen
 * started it.
 */
package app.alarm;

import android.view.View;

import com.spark.reac.seikoclock_b01.PrivacyPolicyActivity;

/**
 * The policy screen's back button: closes the screen.
 */
public class PrivacyClickListener implements View.OnClickListener {
    public final PrivacyPolicyActivity privacyPolicyActivity;

    public PrivacyClickListener(PrivacyPolicyActivity privacyPolicyActivity) {
        this.privacyPolicyActivity = privacyPolicyActivity;
    }

    @Override
    public void onClick(View v) {
        privacyPolicyActivity.finish();
    }
}
