/*
 * Tests the network-time machinery against a local stub SNTP server on Robolectric's main looper.
 * Background NTP threads post to the manager's handlers, and idleUntil runs the main looper until
 * those messages have had their effect. Each test builds its own manager m, and tearDown stops
 * both threads, waits for them and resets the shared static time so tests stay independent. The
 * tests cover the watchdog restart, the timeout and retry rules, the five-minute switch between
 * threads, and which pool host is chosen.
 */
package app.alarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.telephony.TelephonyManager;

import com.spark.reac.seikoclock_b01.MyApplication;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.SntpServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTimeTest {
    private static final String HOST = "localhost";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * m is a fresh manager on localhost, separate from the application's own. Only the watchdog
     * test installs it as appCore.
     */
    private final TimeSyncManager m = new TimeSyncManager(app, HOST, true);
    /**
     * Only tests that need answers create the stub server; tearDown closes it when set.
     */
    private SntpServer server;

    @After
    public void tearDown() throws Exception {
        // The server answers until the threads have ended, so none is left waiting for it.
        Thread[] threads = {m.ntpThread1, m.ntpThread2};
        // The thread references were taken first because stopThread clears the fields, and join
        // needs the thread objects.
        m.stopThread(1);
        m.stopThread(2);
        // Each wait is capped at 2 s so a stuck thread cannot hang the run.
        for (Thread t : threads) if (t != null) t.join(2000);
        if (server != null) server.close();
        // referenceDate is static, so leaving it set would leak into the next test.
        TimeSyncManager.referenceDate = null;
    }

    /** Runs the main looper, which gets the threads' messages, until the check holds (at most 6 s). */
    private static void idleUntil(BooleanSupplier check) throws InterruptedException {
        // 300 rounds of 20 ms make the 6 s limit. Each round gives the threads real time to post,
        // then runs what they posted.
        for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the check never held within the limit.
        assertTrue(check.getAsBoolean());
    }

    /**
     * Builds thread 1 the way the manager's own code would, wired to handler1 and lock1, and
     * starts it at once.
     */
    private void startThread1() {
        m.ntpThread1 = new NtpTimeThread(app, HOST, true, m.handler1, m.lock1);
        m.ntpThread1.start();
    }

    /**
     * The watchdog starts thread 1 on its own. Thread 1's time, from a server one hour ahead,
     * reaches referenceDate. Stopping the thread makes the next poll start a new one.
     */
    @Test
    public void watchdogStartsThread1AndReferenceDateFollowsServer() throws Exception {
        app.appCore = m;
        // The stub answers with its clock 3,600,000 ms (one hour) ahead, so the result can be told
        // apart from the device clock.
        server = new SntpServer(3600_000);
        try {
            // MyApplication starts the watchdog 30 s after it is created; neither thread runs yet.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
            idleUntil(() -> TimeSyncManager.referenceDate != null);
            assertTrue(m.startedByWatchdog);
            assertNull(m.ntpThread2);
            // The 1 s tolerance covers the round trip and the delay before this assertion runs.
            assertEquals(System.currentTimeMillis() + 3600_000, TimeSyncManager.referenceDate.getTime(), 1000);
            // Once both are stopped again, its next poll (every 2 s) starts a new thread 1.
            NtpTimeThread first = m.ntpThread1;
            m.stopThread(1);
            idleUntil(() -> m.ntpThread1 != null);
            // A different object shows a restart rather than the old thread being kept.
            assertNotSame(first, m.ntpThread1);
        } finally {
            // The watchdog polls forever: park it on a manager whose threads never count as stopped.
            app.appCore = new TimeSyncManager(app, HOST, true) {
                @Override
                public boolean bothThreadsStopped() {
                    return false;
                }
            };
        }
    }

    /**
     * With no server at all, timeouts leave referenceDate null. A watchdog start survives its
     * timeouts, while other starts are stopped. From the 36th failed start the other thread is
     * stopped instead.
     */
    @Test
    public void withoutServerReferenceDateStaysNullAndRetryRuleHolds() throws Exception {
        // Started by the watchdog: its timeouts count one retry and it keeps running.
        m.startedByWatchdog = true;
        startThread1();
        idleUntil(() -> m.thread1MessagesSinceStart > 0);
        assertNull(TimeSyncManager.referenceDate);
        // After a timeout the manager's calendar holds the device time.
        assertEquals(System.currentTimeMillis(), m.calendar.getTimeInMillis(), 1000);
        assertEquals(1, m.retryCount);
        assertNotNull(m.ntpThread1);
        // A start without the watchdog's flag is stopped at its first timeout.
        m.startedByWatchdog = false;
        m.thread1MessagesSinceStart = 0;
        // The counter was reset so that only a message after the flag change counts.
        idleUntil(() -> m.ntpThread1 == null);
        assertEquals(2, m.retryCount);
        // From the 36th failed start the other thread is stopped instead.
        m.retryCount = 35;
        // Thread 2 is only assigned, not started, so that its being cleared can be seen.
        m.ntpThread2 = new NtpTimeThreadSecondary(app, HOST, true, m.handler2, m.lock2);
        m.thread1MessagesSinceStart = 0;
        startThread1();
        idleUntil(() -> m.thread1MessagesSinceStart > 0);
        assertNull(m.ntpThread2);
        assertNotNull(m.ntpThread1);
        assertNull(TimeSyncManager.referenceDate);
    }

    /**
     * Handler1 starts thread 2 on a five-minute mark only once while the mark lasts, and resets
     * the mark flag once the time leaves it. The handler is called directly so the times are
     * exact.
     */
    @Test
    public void fiveMinuteMarkStartsOtherThreadOnceThenClears() throws Exception {
        // An offset of 0 gives the thread 2 started here real answers; tearDown ends it.
        server = new SntpServer(0);
        m.ntpThread1 = new NtpTimeThread(app, HOST, true, m.handler1, m.lock1);
        // A non-zero count makes thread 1 look as if it has already been running, as it would be
        // on a real mark.
        m.thread1MessagesSinceStart = 1;
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MAY, 1, 12, 5, 0);
        // At 12:05:00 the text "05:00" is a mark, so thread 2 is created, its flag is set and its
        // counter is reset.
        m.handler1.handleMessage(Message.obtain(m.handler1, 1, time.getTime()));
        NtpTimeThreadSecondary second = m.ntpThread2;
        assertNotNull(second);
        assertTrue(m.thread2StartedAtMark);
        assertEquals(0, m.thread2MessagesSinceStart);
        time.add(Calendar.MILLISECOND, 500);
        // At 12:05:00.500 the text still reads "05:00", but the flag keeps the same thread 2.
        m.handler1.handleMessage(Message.obtain(m.handler1, 1, time.getTime()));
        assertSame(second, m.ntpThread2);
        time.add(Calendar.MILLISECOND, 500);
        // At 12:05:01 the text "05:01" is no mark, so the flag clears and thread 2 keeps running.
        m.handler1.handleMessage(Message.obtain(m.handler1, 1, time.getTime()));
        assertFalse(m.thread2StartedAtMark);
        assertSame(second, m.ntpThread2);
    }

    /**
     * Checks which NTP host is chosen from the network country the phone reports.
     */
    @Test
    public void ntpServerByNetworkCountry() {
        // The application's manager asks the plain pool while no network country is known.
        assertEquals("pool.ntp.org", app.appCore.ntpHost);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkCountryIso("jp");
        // A country of jp selects the jp pool.
        assertEquals("jp.pool.ntp.org", NetworkUtil.getNtpServer(app));
        phone.setNetworkCountryIso("cn");
        // cn also selects the jp pool, while us and other countries fall back to the plain pool.
        assertEquals("jp.pool.ntp.org", NetworkUtil.getNtpServer(app));
        phone.setNetworkCountryIso("us");
        assertEquals("pool.ntp.org", NetworkUtil.getNtpServer(app));
    }
}
