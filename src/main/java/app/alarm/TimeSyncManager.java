/*
 * Holds the state shared by the two NTP threads, their handlers and the watchdog. That state is
 * the current thread objects, per-thread message counters, the retry count and the flags recording
 * how a thread was started. stopThread names a thread by number, 1 or 2. bothThreadsStopped is the
 * watchdog's test for starting thread 1, and the five-minute helpers decide from an mm:ss string
 * when a handler starts the other thread.
 */
package app.alarm;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The app's network time (MyApplication.appCore). Two threads ask ntpHost for the time by SNTP and
 * then send it every 10 ms, thread 1 (NtpTimeThread) to handler1 and thread 2
 * (NtpTimeThreadSecondary) to handler2; the handlers keep it in referenceDate, which the screens
 * and the clock services read (null after a timeout: they use the device clock). NtpWatchdog
 * starts thread 1 when neither thread runs; at each five-minute mark a handler starts the other
 * thread to fetch the time again.
 */
public class TimeSyncManager {
    public static final String TAG = TimeSyncManager.class.getSimpleName();
    /**
     * Static and written from the handlers. Readers see null until the first answer arrives, and
     * again after a timeout.
     */
    public static Date referenceDate;

    public Context context;
    public String ntpHost;
    public NtpHandlerPrimary handler1;
    public NtpHandlerSecondary handler2;
    public Object lock1 = new Object();
    public Object lock2 = new Object();
    public NtpTimeThread ntpThread1;
    public NtpTimeThreadSecondary ntpThread2;
    // Messages handled from each thread: in all, and since it was last started.
    public long thread1MessageCount;
    public long thread2MessageCount;
    public long thread1MessagesSinceStart;
    public long thread2MessagesSinceStart;
    /**
     * Read and raised by the handlers as starts fail. The tests show it counting one per timed-out
     * start and deciding which thread is stopped.
     */
    public int retryCount;
    /**
     * These flags tell the handlers how a thread was started. A watchdog start survives its
     * timeouts, and each AtMark flag keeps a mark from starting the other thread twice.
     */
    public boolean startedByWatchdog;
    public boolean thread2StartedAtMark;
    public boolean thread1StartedAtMark;
    public Calendar calendar = Calendar.getInstance();
    // Minute and second: the text is a five-minute mark at 00:00, 05:00 ... 55:00.
    public SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    public TimeSyncManager(Context context, String ntpHost, boolean ntpEnabled) {
        this.context = context;
        this.ntpHost = ntpHost;
        // Created on the main thread (Application.onCreate), so both handle on the main looper.
        handler1 = new NtpHandlerPrimary(this);
        handler2 = new NtpHandlerSecondary(this);
    }

    /**
     * Ends the send loop of thread threadNumber (1 or 2), so that the thread ends, and clears it so
     * its late messages are dropped.
     */
    public void stopThread(int threadNumber) {
        if (threadNumber == 1 && ntpThread1 != null) {
            ntpThread1.ntpEnabled = false;
            ntpThread1.timedOut = false;
            ntpThread1 = null;
        } else if (threadNumber == 2 && ntpThread2 != null) {
            ntpThread2.ntpEnabled = false;
            ntpThread2.timedOut = false;
            ntpThread2 = null;
        }
    }

    public boolean bothThreadsStopped() {
        // A cleared field and a thread that has ended both count as stopped. Right after
        // stopThread, a thread still finishing its loop already counts as stopped, because its
        // field is null.
        return (ntpThread1 == null || !ntpThread1.isAlive()) && (ntpThread2 == null || !ntpThread2.isAlive());
    }

    public static boolean hasFiveMinuteMark(TimeSyncManager manager, String time) {
        // matches needs the whole string to fit. "05:00" and "55:00" match, while "12:00" and
        // "05:01" do not. A null time throws NullPointerException.
        return time.matches("[0-5][05]:00");
    }

    public static boolean lacksFiveMinuteMark(TimeSyncManager manager, String time) {
        return !hasFiveMinuteMark(manager, time);
    }
}
