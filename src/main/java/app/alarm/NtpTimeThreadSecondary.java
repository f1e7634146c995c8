/*
 * Works the same way as NtpTimeThread but logs under its own tag, and its first log line includes
 * the handler, so handler must not be null. It makes one SNTP request with a 10-second timeout. On
 * success it posts what=1 messages with a Date about every 10 ms until ntpEnabled is cleared; on
 * failure it posts what=0 messages until timedOut is cleared. Both loops run while holding the
 * lock, so a later worker given the same lock waits before reporting.
 */
package app.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Date;

import app.seiko.log.LogUtil;
import app.log.LogFormatter;

public class NtpTimeThreadSecondary extends Thread {
    public String ntpHost;
    /**
     * volatile so that a clear made on another thread ends the success loop on its next check.
     */
    public volatile boolean ntpEnabled;
    public final static String TAG = "K";
    public Handler handler;
    public Object lock;
    /**
     * Read on every pass of the timeout loop, so it must be cleared from outside to end that loop.
     */
    public volatile boolean timedOut;

    public NtpTimeThreadSecondary(Context context, String ntpHost, boolean ntpEnabled, Handler handler, Object lock) {
        this.ntpHost = ntpHost;
        this.ntpEnabled = ntpEnabled;
        this.handler = handler;
        this.lock = lock;
    }


    @Override
    public void run() {
        LogUtil.e(TAG, LogFormatter.newBuilder("NtpTimeThread2.run()   handler:").append(handler.toString()).toString());
        SntpClient client = new SntpClient();
        int timeout = 10 * 1000;
        boolean requestTimeResult = client.requestTime(ntpHost, timeout);

        if (requestTimeResult) {
            // Lets outside code that reads timedOut see false once the request has succeeded.
            timedOut = false;
            synchronized (lock) {
                LogUtil.e(TAG, "NtpTimeThread2.run()  \u83b7\u53d6\u7f51\u7edc\u65f6\u95f4\u6210\u529f");
                LogUtil.e(TAG, "synchronized:ntpAble:" + ntpEnabled);
                while (ntpEnabled) {
                    // referenceElapsedTime is the realtime at the reply, so 3 s later the date is
                    // ntpTimeMillis plus 3000.
                    long now = client.ntpTimeMillis + SystemClock.elapsedRealtime() - client.referenceElapsedTime;
                    Date date = new Date(now);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = date;
                    handler.sendMessage(message);
                    try {
                        // About 10 ms between posts. InterruptedException is printed and the loop
                        // keeps going.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.e(TAG, "synchronized:close()");
            }
        } else {
            LogUtil.e(TAG, "NtpTimeThread2.run() time out   \u83b7\u53d6\u7f51\u7edc\u65f6\u95f4\u8d85\u65f6");
            // On failure it sends what=0 about every 10 ms until timedOut is cleared from outside.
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
