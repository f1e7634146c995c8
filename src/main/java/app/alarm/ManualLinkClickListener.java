/*
 * Dialog button listener that opens a fixed web page through an ACTION_VIEW intent started from
 * the activity. The listener does not dismiss the dialog itself.
 */
package app.alarm;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.spark.reac.seikoclock_b01.MainActivity;

public class ManualLinkClickListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;

    public ManualLinkClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("https://www.vendor.example/support/manual/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mainActivity.startActivity(intent);
    }
}
