/*
 * Endless loop that checks the application's TimeSyncManager every 2 seconds. When
 * bothThreadsStopped reports true, it clears both mark flags, retryCount and thread2MessageCount,
 * then starts a fresh NtpTimeThread on handler1 and lock1.
 */
package app.alarm;

import app.seiko.log.LogUtil;
import app.log.LogFormatter;
import com.spark.reac.seikoclock_b01.MyApplication;

public class NtpWatchdog implements Runnable {

    public final WatchdogStarter owner;

    public NtpWatchdog(WatchdogStarter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        while (true) {
            if (owner.application.appCore.bothThreadsStopped()) {
                TimeSyncManager appCore = owner.application.appCore;
                appCore.thread2StartedAtMark = false;
                appCore.thread1StartedAtMark = false;
                // thread1MessageCount is left as it is; only the secondary count is zeroed.
                appCore.thread2MessageCount = 0;
                appCore.retryCount = 0;
                appCore.ntpThread1 = new NtpTimeThread(appCore.context, appCore.ntpHost, true, appCore.handler1, appCore.lock1);
                appCore.ntpThread1.start();
                // startedByWatchdog = true keeps thread 1 running through timeouts until the
                // secondary handler clears it.
                appCore.startedByWatchdog = true;
                // With both since-start counters at 0, the next message from either handler is
                // treated as a first message.
                appCore.thread1MessagesSinceStart = 0;
                appCore.thread2MessagesSinceStart = 0;
                LogUtil.e(MyApplication.TAG, LogFormatter.newBuilder("\u83b7\u53d6\u65f6\u95f4\u7ebf\u7a0b\u505c\u6b62\uff0c\u91cd\u65b0\u542f\u52a8\uff01").append(NtpWatchdog.this.toString()).toString());
            }
            try {
                // The loop has no exit and an interrupt is only printed, so this thread runs for
                // the life of the process.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
