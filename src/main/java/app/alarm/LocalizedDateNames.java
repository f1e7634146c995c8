/*
 * Looks up date words by indexing string arrays with Calendar fields. The resource locale decides
 * which translation of each array is read.
 */
package app.alarm;

import android.content.res.Resources;

import com.spark.reac.seikoclock_b01.R;

import java.util.Calendar;

/**
 * Month, weekday and AM/PM names from the string arrays of the given resources. Under Japanese the
 * month names are the numbers 1 to 12, since the callers append 月 and 日.
 */
public class LocalizedDateNames {
    public final Resources resources;

    public LocalizedDateNames(Resources resources) {
        this.resources = resources;
    }

    public String getMonthName(Calendar calendar) {
        // MONTH is zero-based, so January reads index 0 and the array needs twelve entries.
        return resources.getStringArray(R.array.month_names)[calendar.get(Calendar.MONTH)];
    }

    public String getWeekdayName(Calendar calendar) {
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7).
        return resources.getStringArray(R.array.weekday_names)[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public String getAmPm(Calendar calendar) {
        // AM_PM is 0 for AM and 1 for PM, so the am_pm array holds AM first.
        return resources.getStringArray(R.array.am_pm)[calendar.get(Calendar.AM_PM)];
    }
}
