/*
 * Spins the pairing icon while pairing runs by rotating it one step per run and reposting itself
 * every 200 ms.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;

/**
 * The pairing animation: each run turns the pairing icon one step further and posts itself again,
 * until pairingAnimHandler's callbacks are removed.
 */
public class PairingAnimRunnable implements Runnable {
    public final MainActivity mainActivity;

    public PairingAnimRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.pairingStep++;
        // The angle is the step modulo 12 times 30 degrees. Step 13 gives 30°, and twelve steps
        // make a full turn every 2.4 s.
        mainActivity.pairingIcon.setRotation((mainActivity.pairingStep % 12) * 30f);
        mainActivity.pairingAnimHandler.postDelayed(this, 200);
    }
}
