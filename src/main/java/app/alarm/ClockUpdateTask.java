package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;

import java.util.Date;

public class ClockUpdateTask implements Runnable {
    public final MainActivity mainActivity;

    public ClockUpdateTask(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void run() {
        // A fresh Date is read on each run. The task repeats until removed from
        // clockUpdateHandler.
        Date currentTime = new Date();
        mainActivity.updateClock(currentTime);
        // reschedules itself every second
        mainActivity.clockUpdateHandler.postDelayed(this, 1000);
    }
}
