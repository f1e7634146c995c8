/*
 * Turns message 0 on MainActivity's iconHandler into a redraw of the pairing state; other message
 * codes are ignored.
 */
package app.alarm;

import android.os.Handler;
import android.os.Message;

import com.spark.reac.seikoclock_b01.MainActivity;

/**
 * MainActivity's iconHandler: message 0 redraws the pairing state.
 */
public class SyncingStateHandler extends Handler {
    public final MainActivity mainActivity;

    public SyncingStateHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        if (message.what == 0) {
            mainActivity.showSyncingState();
        }
    }
}
