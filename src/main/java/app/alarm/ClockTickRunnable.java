/*
 * Keeps the selection screen's offline clock ticking. Each run shows the device time and reposts
 * itself on uiHandler one second later, so it goes on until it is removed from that handler.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.SelectionActivity;

import java.util.Date;

/**
 * The selection screen's offline clock: shows the device time and repeats every second until
 * removed from uiHandler.
 */
public class ClockTickRunnable implements Runnable {
    public final SelectionActivity selectionActivity;

    public ClockTickRunnable(SelectionActivity selectionActivity) {
        this.selectionActivity = selectionActivity;
    }

    @Override
    public void run() {
        selectionActivity.updateClock(new Date());
        selectionActivity.uiHandler.postDelayed(this, 1000);
    }
}
