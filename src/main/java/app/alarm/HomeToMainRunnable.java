/*
 * Moves from the launch screen to the selection screen. It starts SelectionActivity and then
 * finishes HomeActivity, so Back does not return to the launch screen.
 */
package app.alarm;

import android.content.Intent;

import com.spark.reac.seikoclock_b01.HomeActivity;
import com.spark.reac.seikoclock_b01.SelectionActivity;

/**
 * HomeActivity's toMain: opens the selection screen and closes the launch screen.
 */
public class HomeToMainRunnable implements Runnable {
    public final HomeActivity homeActivity;

    public HomeToMainRunnable(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(homeActivity, SelectionActivity.class);
        homeActivity.startActivity(intent);
        homeActivity.finish();
    }
}
