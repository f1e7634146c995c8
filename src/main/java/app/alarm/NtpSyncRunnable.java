/*
 * Drives the selection screen's network clock from a background thread. The thread loops until
 * networkClockRunning is cleared and posts one clock update to the UI thread per pass. Each update
 * reads TimeSyncManager's shared time when the UI thread runs it, not when it is posted.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.SelectionActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * The selection screen's network clock, run on its own thread. While networkClockRunning holds it
 * posts the network time to the UI thread every 100 ms; startOfflineClock and onDestroy end it.
 */
public class NtpSyncRunnable implements Runnable {
    public final SelectionActivity selectionActivity;

    public NtpSyncRunnable(SelectionActivity selectionActivity) {
        this.selectionActivity = selectionActivity;
    }

    @Override
    public void run() {
        // The flag is set when the thread starts, so clearing it from elsewhere ends the loop only
        // after the current sleep.
        selectionActivity.networkClockRunning = true;
        while (selectionActivity.networkClockRunning) {
            selectionActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the NTP time when present, the device clock while it is null.
                    Date nowTime = TimeSyncManager.referenceDate;
                    if (nowTime == null) {
                        nowTime = Calendar.getInstance().getTime();
                    }
                    selectionActivity.updateClock(nowTime);
                }
            });
            try {
                // The 100 ms pause means a new second shows within about a tenth of a second.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
