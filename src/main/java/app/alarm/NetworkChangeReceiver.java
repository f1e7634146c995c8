/*
 * Reacts to connectivity broadcasts. It checks whether a network is connected now and switches the
 * selection screen between its network clock and its offline clock.
 */
package app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.spark.reac.seikoclock_b01.SelectionActivity;

/**
 * Switches the selection screen's clock on connectivity changes: the network clock when a network
 * is connected, the offline clock when none is.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    public final SelectionActivity selectionActivity;

    public NetworkChangeReceiver(SelectionActivity selectionActivity) {
        this.selectionActivity = selectionActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The check reads the current state rather than the intent's extras, so every broadcast
        // this receiver gets re-evaluates it.
        if (NetworkUtil.isNetworkConnected(context)) {
            selectionActivity.startNetworkSync();
        } else {
            selectionActivity.startOfflineClock();
        }
    }
}
