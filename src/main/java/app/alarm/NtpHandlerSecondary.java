/*
 * Counterpart of NtpHandlerPrimary for the second worker. It handles what=1 (a Date in obj) and
 * what=0 (timeout) messages, stores the date or null in TimeSyncManager.referenceDate, and sets
 * the shared calendar from it or from local time. Only its first message after a start chooses
 * which worker to stop. At each five-minute mark it starts a new NtpTimeThread, guarded by
 * thread1StartedAtMark. Unlike the primary, its early timeouts stop thread 2 even after a watchdog
 * start, and every message it handles clears startedByWatchdog.
 */
package app.alarm;

import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.seiko.log.LogUtil;
import app.log.LogFormatter;

public class NtpHandlerSecondary extends Handler {
    public final TimeSyncManager manager;

    public NtpHandlerSecondary(TimeSyncManager manager) {this.manager = manager;}

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // When ntpThread2 is null the whole method is skipped, so startedByWatchdog is not cleared
        // either.
        if (manager.ntpThread2 == null)
            return;
        Date date = null;
        int result = msg.what;
        manager.thread2MessageCount++;
        // Any message from thread 2 clears startedByWatchdog, so thread 1 is stopped
        // on its next timeout.
        if (manager.startedByWatchdog) {
            manager.startedByWatchdog = false;
        }
        switch (result) {
            case 0: // 0 超时
                // Only a message seen while thread2MessagesSinceStart is 0 can change retryCount
                // or stop a worker; later messages only update the time.
                if (manager.thread2MessagesSinceStart == 0) {
                    manager.retryCount++;
                    // Below 36 retries, stopThread(2) is called and thread2MessagesSinceStart is
                    // not advanced. From 36 on, stopThread(1) is called instead.
                    if (manager.retryCount < 36) {
                        manager.stopThread(2);
                        return;
                    } else {
                        manager.stopThread(1);
                    }
                }
                break;
            case 1: // 1 成功
                date = (Date) msg.obj;
                if (manager.thread2MessagesSinceStart == 0) {//第一次成功了再杀掉另一个线程
                    manager.stopThread(1);
                    // After this reset, timeouts counted 1 to 35 each stop the failing secondary
                    // worker, and only the 36th stops thread 1 instead.
                    manager.retryCount = 0;
                }
                break;
        }
        manager.thread2MessagesSinceStart++;
        // Static field shared with NtpHandlerPrimary and SyncTimeRunnable, so whichever handler
        // ran last decides its value.
        TimeSyncManager.referenceDate = date;

        if (TimeSyncManager.referenceDate != null) {
            manager.calendar.setTime(TimeSyncManager.referenceDate);
            if (manager.thread2MessageCount % 1000 == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
                LogUtil.e(TimeSyncManager.TAG, LogFormatter.newBuilder("ntp time:").append(sdf.format(TimeSyncManager.referenceDate))
                        .append(" ----\u7f51\u7edc\u65f6\u95f4-handler_22   ntpTimeThread_2").toString());
            }
        } else {
            // Without a date, the calendar is rebuilt from the device clock so the five-minute
            // check still advances.
            manager.calendar = Calendar.getInstance();
            if (manager.thread2MessageCount % 1000 == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
                LogUtil.e(TimeSyncManager.TAG, LogFormatter.newBuilder("local time:").append(sdf.format(new Date(manager.calendar.getTimeInMillis())))
                        .append(" ----\u672c\u5730\u65f6\u95f4-handler_22   ntpTimeThread_2").toString());
            }
        }
        //每5分钟重新获取网络时间
        String currentTime = manager.timeFormat.format(manager.calendar.getTime());
        if (TimeSyncManager.hasFiveMinuteMark(manager, currentTime) && !manager.thread1StartedAtMark) {
            manager.thread1StartedAtMark = true;
            LogUtil.e(TimeSyncManager.TAG, LogFormatter.newBuilder("5\u5206\u949f\u91cd\u65b0\u83b7\u53d6\u65f6\u95f4 handler_22 \u542f\u52a8 ntpTimeThread_1\uff1a").append(toString()).append("    getFail:").append(manager.retryCount).toString());

            // Starts a fresh primary worker on handler1 and lock1. Zeroing
            // thread1MessagesSinceStart makes its first message count as a start in
            // NtpHandlerPrimary.
            manager.ntpThread1 = new NtpTimeThread(manager.context, manager.ntpHost, true, manager.handler1, manager.lock1);
            manager.ntpThread1.start();
            manager.thread1MessagesSinceStart = 0;
        } else if (TimeSyncManager.lacksFiveMinuteMark(manager, currentTime) && manager.thread1StartedAtMark) {
            LogUtil.e(TimeSyncManager.TAG, "\u53d6\u6d88\u91cd\u65b0\u83b7\u53d6\u65f6\u95f4\u6807\u8bb0 handler_22 ntpTimeThread_2");
            manager.thread1StartedAtMark = false;
        }
    }
}
