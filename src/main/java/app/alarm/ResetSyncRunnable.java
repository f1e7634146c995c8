/*
 * Puts MainActivity into the syncing state: zeroes deviceCount, shows the pairing button as a
 * disabled sync icon, hides the pairing icon and stops its animation, refreshes the list, and
 * restarts the scan cycle.
 */
package app.alarm;

import android.view.View;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;

public class ResetSyncRunnable implements Runnable {

    public final MainActivity mainActivity;
    public ResetSyncRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.deviceCount = 0;
        mainActivity.pairingButton.setEnabled(false);
        mainActivity.pairingButton.setText("");
        mainActivity.pairingButton.setBackgroundResource(R.drawable.icon_sync);
        // syncing true keeps RescanRunnable and StopScanRunnable from restoring the Pairing look
        // on the button.
        mainActivity.syncing = true;
        mainActivity.pairingIcon.setVisibility(View.GONE);
        mainActivity.pairingAnimHandler.removeCallbacks(mainActivity.pairingAnimRunnable);
        mainActivity.deviceAdapter.notifyDataSetChanged();
        // Removes any other queued post of this runnable from resetSyncHandler.
        mainActivity.resetSyncHandler.removeCallbacks(this);
        mainActivity.rescanHandler.removeCallbacksAndMessages(null);
        // Clears rescanHandler, then queues rescanRunnable once, 10 000 ms later.
        mainActivity.rescanHandler.postDelayed(mainActivity.rescanRunnable, 10000);
    }
}
