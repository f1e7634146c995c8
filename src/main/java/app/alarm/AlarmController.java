/*
 * Schedules the app's daily wake alarms with AlarmManager and cancels them. Alarms differ only by
 * their request code, so cancelAllAlarms rebuilds the same intents for codes 0 to count - 1,
 * cancels them and resets nextIndex. scheduleAlarm then gives out codes from 0 upwards, one per
 * call, until count is reached. Callers cancel before setting a fresh set; otherwise nextIndex
 * stays high and later calls set nothing.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.spark.reac.seikoclock_b01.MyReceiver;

import java.util.Calendar;

import app.seiko.log.LogUtil;

/**
 * Sets and cancels the app's daily alarms through AlarmManager. Each alarm broadcasts START_SERVICE
 * to MyReceiver; the alarms use request codes 0 to count - 1.
 */
public class AlarmController {
    public static final String TAG = AlarmController.class.getSimpleName();
    public static final String ACTION_START_SERVICE = "com.spark.reac.seikoclock_b01.START_SERVICE";
    public final Context context;
    public final SharedPreferences prefs;
    public final int count;
    public final AlarmManager alarmManager;
    /** Request code of the next alarm that scheduleAlarm sets. */
    public int nextIndex = 0;

    public AlarmController(Context context, SharedPreferences prefs, int count) {
        this.context = context;
        this.prefs = prefs;
        this.count = count;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The same index gives a PendingIntent matching the earlier one, because FLAG_UPDATE_CURRENT
     * keeps it and only refreshes it. Cancelling with it removes the alarm that was set with it.
     */
    public PendingIntent alarmIntent(int index) {
        Intent intent = new Intent(ACTION_START_SERVICE).setClass(context, MyReceiver.class);
        return PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelAllAlarms() {
        for (int i = 0; i < count; i++) {
            alarmManager.cancel(alarmIntent(i));
        }
        nextIndex = 0;
    }

    /**
     * Sets the bean's alarm for its next hour:minute on one of its repeat days; it then repeats
     * daily, or fires once when oneShot is set. An alarm that is off is not set.
     */
    public void scheduleAlarm(WakeBean bean, boolean oneShot) {
        // Calls after count alarms have been set return without setting anything.
        if (!bean.stateOn || nextIndex >= count) return;
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, bean.hour);
        at.set(Calendar.MINUTE, bean.minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow. At 14:30, an alarm for 09:00 becomes 09:00
        // the next day, and so does one for exactly 14:30.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        // DAY_OF_WEEK 1 (Sunday) maps to bit 0. The loop steps at most seven days to the first
        // repeat day. With repeatDays 0 no bit ever matches, and the loop ends seven days later on
        // the same weekday.
        for (int i = 0; i < 7 && (bean.repeatDays & (1 << (at.get(Calendar.DAY_OF_WEEK) - 1))) == 0; i++) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Post-increment: this alarm takes the current code and the next call takes the one after
        // it.
        PendingIntent operation = alarmIntent(nextIndex++);
        if (oneShot) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), operation);
        } else {
            // A repeating alarm fires every INTERVAL_DAY after its first time, whatever the repeat
            // days are.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
        }
        LogUtil.e(TAG, "alarm " + nextIndex + " at " + at.getTime());
    }
}
