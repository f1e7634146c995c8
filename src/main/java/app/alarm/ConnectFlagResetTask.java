/*
 * Clears one of MainActivity's five per-slot synced flags, chosen by slot 1 to 5; any other slot
 * value changes nothing. Once a flag is cleared, the next sync-finish broadcast for that slot in
 * ServiceEventReceiver reports the connection again.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.MainActivity;

public class ConnectFlagResetTask implements Runnable {
    public final MainActivity mainActivity;
    public final int slot;

    public ConnectFlagResetTask(MainActivity activity, int slot) {
        this.mainActivity = activity;
        this.slot = slot;
    }

    @Override
    public void run() {
        switch (slot) {
            case 1:
                mainActivity.service1Synced = false;
                break;
            case 2:
                mainActivity.service2Synced = false;
                break;
            case 3:
                mainActivity.service3Synced = false;
                break;
            case 4:
                mainActivity.service4Synced = false;
                break;
            case 5:
                mainActivity.service5Synced = false;
                break;
        }
    }
}
