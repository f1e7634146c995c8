/*
 * ServiceConnection whose connect and disconnect callbacks both do nothing, so code that binds
 * with it keeps no binder. The constructor's activity argument is not stored.
 */
package app.alarm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.spark.reac.seikoclock_b01.MainActivity;

public class NoOpServiceConnection4 implements ServiceConnection {
    public NoOpServiceConnection4(MainActivity mainActivity) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // no-op
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // no-op
    }
}
