package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;

import java.util.Calendar;
import java.util.Date;

public class SyncTimeRunnable implements Runnable {

    public final MainActivity.UiRefreshThread holder;

    public SyncTimeRunnable(MainActivity.UiRefreshThread holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Uses the NTP time when present. It is null after a timeout message, and then the device
        // clock is used.
        Date nowTime = TimeSyncManager.referenceDate;
        if (nowTime == null) {
            nowTime = Calendar.getInstance().getTime();
        }
        holder.mainActivity.updateClock(nowTime);
        // referenceTime is in epoch milliseconds.
        holder.mainActivity.referenceTime = nowTime.getTime();
        holder.mainActivity.reloadDeviceAddresses(false);
    }
}
