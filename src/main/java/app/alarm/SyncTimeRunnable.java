/*
 * Pushes the current time to MainActivity: passes TimeSyncManager.referenceDate, or the device
 * clock when it is null, to updateClock and stores it in referenceTime, then calls
 * reloadDeviceAddresses(false).
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;

import java.util.Calendar;
import java.util.Date;

public class SyncTimeRunnable implements Runnable {

    public final MainActivity.UiRefreshThread refreshThread;

    public SyncTimeRunnable(MainActivity.UiRefreshThread refreshThread) {
        this.refreshThread = refreshThread;
    }

    @Override
    public void run() {
        // Read once into a local, so the null check and both uses see the same Date even if a
        // handler replaces the static field meanwhile.
        Date nowTime = TimeSyncManager.referenceDate;
        if (nowTime == null) {
            nowTime = Calendar.getInstance().getTime();
        }
        refreshThread.mainActivity.updateClock(nowTime);
        refreshThread.mainActivity.referenceTime = nowTime.getTime();
        refreshThread.mainActivity.reloadDeviceAddresses(false);
    }
}
