/*
 * Handles what=1 messages (a Date in obj) and what=0 messages (a failed request) as NtpTimeThread
 * posts them. Each message sets the shared TimeSyncManager.referenceDate, which is null on a
 * timeout, and updates the manager's calendar from it or from local time. Only the first message
 * after a start decides which worker to stop and whether to bump or reset retryCount. While
 * hasFiveMinuteMark holds, it also starts a new NtpTimeThreadSecondary once, and
 * thread2StartedAtMark blocks repeats until lacksFiveMinuteMark clears it. NtpHandlerSecondary
 * runs the same steps with the two workers swapped.
 */
package app.alarm;

import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.seiko.log.LogUtil;
import app.log.LogFormatter;

public class NtpHandlerPrimary extends Handler {
    public final TimeSyncManager manager;

    public NtpHandlerPrimary(TimeSyncManager manager) {this.manager = manager;}

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages that arrive while ntpThread1 is null are dropped before any counter or
        // referenceDate changes.
        if (manager.ntpThread1 == null)
            return;
        //更新本地时间
        Date date = null;
        int result = msg.what;
        // thread1MessageCount counts every handled message and only paces the logging below, at
        // one line per 1000 messages. With posts about 10 ms apart, that is roughly one line every
        // 10 s.
        manager.thread1MessageCount++;
        switch (result) {
            case 0: // 0 超时
                // thread1MessagesSinceStart == 0 only on the first message since thread 1 was
                // started, so each start adds at most one retry.
                if (manager.thread1MessagesSinceStart == 0) {
                    manager.retryCount++;
                    if (manager.retryCount < 36) {
                        // Below 36 retries, thread 1 is stopped unless the watchdog set
                        // startedByWatchdog. The return skips the thread1MessagesSinceStart
                        // increment.
                        if (!manager.startedByWatchdog) {
                            manager.stopThread(1);
                            return;
                        }
                    } else {
                        // Example: with retryCount at 35, this timeout raises it to 36, so the
                        // secondary worker is stopped and thread 1 is not. retryCount is not reset
                        // on this path.
                        manager.stopThread(2);
                    }
                }
                break;
            case 1: // 1 成功
                date = (Date) msg.obj;
                if (manager.thread1MessagesSinceStart == 0) {//第一次成功了再杀掉另一个线程
                    manager.stopThread(2);
                    // A success resets the count, so the next failing start is counted as 1 again.
                    manager.retryCount = 0;
                }
                break;
        }
        manager.thread1MessagesSinceStart++;
        // A timeout stores null here, and SyncTimeRunnable then falls back to the device clock.
        TimeSyncManager.referenceDate = date;

        if (TimeSyncManager.referenceDate != null) {
            manager.calendar.setTime(TimeSyncManager.referenceDate);
            if (manager.thread1MessageCount % 1000 == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
                LogUtil.e(TimeSyncManager.TAG, LogFormatter.newBuilder("ntp time:").append(sdf.format(TimeSyncManager.referenceDate))
                        .append(" ----\u7f51\u7edc\u65f6\u95f4-handler_21   ntpTimeThread_1").toString());
            }
        } else {
            // Replaces the shared calendar with a fresh one at the device's current time instead
            // of keeping the last NTP value.
            manager.calendar = Calendar.getInstance();
            if (manager.thread1MessageCount % 1000 == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
                LogUtil.e(TimeSyncManager.TAG, LogFormatter.newBuilder("local time:").append(sdf.format(new Date(manager.calendar.getTimeInMillis())))
                        .append(" ----\u672c\u5730\u65f6\u95f4-handler_21   ntpTimeThread_1").toString());
            }
        }
        //每5分钟重新获取网络时间
        String currentTime = manager.timeFormat.format(manager.calendar.getTime());
        // The first message that sees the mark starts a new secondary worker. Resetting
        // thread2MessagesSinceStart makes that worker's first message count as a start in
        // NtpHandlerSecondary.
        if (TimeSyncManager.hasFiveMinuteMark(manager, currentTime) && !manager.thread2StartedAtMark) {
            manager.thread2StartedAtMark = true;
            LogUtil.e(TimeSyncManager.TAG, LogFormatter.newBuilder("5\u5206\u949f\u91cd\u65b0\u83b7\u53d6\u65f6\u95f4 handler_21  \u542f\u52a8 ntpTimeThread_2\uff1a").append(toString()).append("    getFail:").append(manager.retryCount).toString());
            manager.ntpThread2 = new NtpTimeThreadSecondary(manager.context, manager.ntpHost, true, manager.handler2, manager.lock2);
            manager.ntpThread2.start();
            manager.thread2MessagesSinceStart = 0;
        } else if (TimeSyncManager.lacksFiveMinuteMark(manager, currentTime) && manager.thread2StartedAtMark) {
            LogUtil.e(TimeSyncManager.TAG, "\u53d6\u6d88\u91cd\u65b0\u83b7\u53d6\u65f6\u95f4\u6807\u8bb0 handler_21");
            manager.thread2StartedAtMark = false;
        }
    }
}
