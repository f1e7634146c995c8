/*
 * Runnable that sets MainActivity's firstUseText view to GONE when it is VISIBLE; an INVISIBLE or
 * already GONE view is left unchanged.
 */
package app.alarm;

import android.view.View;

import com.spark.reac.seikoclock_b01.MainActivity;

public class HideViewRunnable implements Runnable {

    public final MainActivity mainActivity;

    public HideViewRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        if (mainActivity.firstUseText.getVisibility() == View.VISIBLE) {
            mainActivity.firstUseText.setVisibility(View.GONE);
        }
    }
}
