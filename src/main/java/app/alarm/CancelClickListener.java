/*
 * Dialog button listener that cancels the dialog it belongs to; the activity passed to the
 * constructor is not kept.
 */
package app.alarm;

import android.content.DialogInterface;

import com.spark.reac.seikoclock_b01.MainActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(MainActivity mainActivity) {
        // no-op
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
