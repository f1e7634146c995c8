/*
 * Dialog button listener that opens the system location settings screen for a result, started from
 * the host activity passed in. It then dismisses the dialog.
 */
package app.alarm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.spark.reac.seikoclock_b01.MainActivity;

public class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    public final Activity host;

    public LocationSettingsClickListener(MainActivity mainActivity, Activity host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The request code lets the host's onActivityResult tell this return apart from other
        // results.
        final int REQUEST_ENABLE_LOCATION = 0x33;
        host.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                REQUEST_ENABLE_LOCATION);
        dialog.dismiss();
    }
}
