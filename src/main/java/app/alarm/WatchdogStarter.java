/*
 * Runnable that, each time it runs, starts a new thread running an NtpWatchdog bound to this
 * starter's application, so each run adds another watchdog.
 */
package app.alarm;

import com.spark.reac.seikoclock_b01.MyApplication;

public class WatchdogStarter implements Runnable {
    public final MyApplication application;

    public WatchdogStarter(MyApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        NtpWatchdog watcher = new NtpWatchdog(this);
        //线程监视器
        new Thread(watcher).start();
    }
}
