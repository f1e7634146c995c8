/*
 * Worker thread that makes one SNTP request with a 10-second timeout and then reports to its
 * handler while holding the given lock. On success it keeps posting what=1 messages with a Date
 * until ntpEnabled is cleared. On failure it posts what=0 messages until timedOut is cleared.
 * Because the lock is held for the whole reporting loop, another worker given the same lock waits
 * before it can report.
 */
package app.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Date;

import app.seiko.log.LogUtil;

public class NtpTimeThread extends Thread {
    public String ntpHost;
    /**
     * volatile because another thread clears it to end the success loop; on failure it is read
     * once to decide whether to enter the timeout loop.
     */
    public volatile boolean ntpEnabled;
    public final static String TAG = "L";
    public Handler handler;
    public Object lock;
    /**
     * Becomes true only when the request failed while ntpEnabled was still true; clearing it from
     * another thread ends the timeout loop.
     */
    public volatile boolean timedOut;

    /**
     * context is accepted but not stored.
     */
    public NtpTimeThread(Context context, String ntpHost, boolean ntpEnabled, Handler handler, Object lock) {
        this.ntpHost = ntpHost;
        this.ntpEnabled = ntpEnabled;
        this.handler = handler;
        this.lock = lock;
    }


    @Override
    public void run() {
        LogUtil.e(TAG, "NtpTimeThread.run()");
        SntpClient client = new SntpClient();
        int timeout = 10 * 1000;
        boolean requestTimeResult = client.requestTime(ntpHost, timeout);

        if (requestTimeResult) {
            timedOut = false;
            synchronized (lock) {
                LogUtil.e(TAG, "NtpTimeThread.run()  \u83b7\u53d6\u7f51\u7edc\u65f6\u95f4\u6210\u529f");
                LogUtil.e(TAG, "synchronized:ntpAble:" + ntpEnabled);
                while (ntpEnabled) {
                    // Adds the realtime elapsed since the reply to the NTP time. Example:
                    // ntpTimeMillis 1000000 with 250 ms elapsed gives 1000250. elapsedRealtime
                    // does not follow wall-clock changes, so the derived date does not either.
                    long now = client.ntpTimeMillis + SystemClock.elapsedRealtime() - client.referenceElapsedTime;
                    Date date = new Date(now);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = date;
                    handler.sendMessage(message);
                    try {
                        // Paces the posts at about 100 per second. An interrupt is only printed,
                        // and only ntpEnabled ends the loop.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.e(TAG, "synchronized:close()");
            }
        } else {
            LogUtil.e(TAG, "NtpTimeThread.run() time out   \u83b7\u53d6\u7f51\u7edc\u65f6\u95f4\u8d85\u65f6");
            // Sends what=0 about every 10 ms until timedOut is cleared from outside.
            // A thread stopped while its request was pending sends nothing and ends.
            timedOut = ntpEnabled;
            ntpEnabled = false;
            synchronized (lock) {
                while (timedOut) {
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
