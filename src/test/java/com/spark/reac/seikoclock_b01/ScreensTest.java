/*
 * Robolectric tests that walk the app's first screens in the order the app opens them.
 * HomeActivity clears notifications and shows the version. It opens UserNoticeDailog until the
 * notice flag is stored, and otherwise moves on to SelectionActivity after a delay. The notice's
 * answer comes back to HomeActivity, which writes the flag. SelectionActivity shows the device
 * time or the network time, and the tutorial leads to MainActivity. The tests share the preference
 * file and the static TimeSyncManager.referenceDate, and the date is cleared after each test.
 */
package com.spark.reac.seikoclock_b01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import app.alarm.TimeSyncManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Launch, notice, privacy policy, selection and tutorial screens, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Key of the stored "notice accepted" flag, written out in full; it has to match the key the
     * app reads and writes, or the launch and notice tests check the wrong entry.
     */
    private static final String USER_NOTICE = "com.spark.reac.seikoclock_b01.USER_NOTICE";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The same preference file HomeActivity reads, so a flag written here decides which screen
     * HomeActivity opens next.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences(HomeActivity.SHARE_PRE_STR, 0);

    @After
    public void tearDown() {
        // referenceDate is static and selection() sets it, so clearing it keeps a network time
        // from reaching any other test.
        TimeSyncManager.referenceDate = null;
    }

    private static String started(Activity a) {
        // Takes the next queued start from the activity's shadow; if nothing was started the queue
        // gives null and this throws, so call it only when a start is expected.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launch() {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Five posted notifications with different ids; the assertion below expects none to remain
        // once HomeActivity is set up.
        for (int id : new int[]{111111, 222222, 333333, 444444, 555555}) {
            nm.notify(id, new Notification.Builder(ctx, "c").build());
        }
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("ver " + ctx.getString(R.string.app_version), first.verText.getText().toString());
        assertEquals(0, shadowOf(nm).size());
        // Without the flag, the first launch goes to the notice.
        assertEquals(UserNoticeDailog.class.getName(), started(first));

        // commit() writes synchronously, so the second HomeActivity built next already sees the
        // flag.
        prefs.edit().putBoolean(USER_NOTICE, true).commit();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The launch delay is pinned between 2.9 s and 3.0 s: nothing has started at 2.9 s, and
        // SelectionActivity has started once 100 ms more have passed.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(SelectionActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());
    }

    /** Plays the notice as HomeActivity opens it and hands its result back. */
    private HomeActivity noticeAnswer(int button, boolean tick) {
        // Uses the exact intent HomeActivity started, so receiveResult below matches the request
        // HomeActivity is waiting on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent request = shadowOf(home).getNextStartedActivity();
        UserNoticeDailog notice = Robolectric.buildActivity(UserNoticeDailog.class, request).setup().get();
        // The agreement box is set before the click, because the OK button checks it.
        notice.agreeCB.setChecked(tick);
        notice.findViewById(button).performClick();
        assertTrue(notice.isFinishing());
        // Hands the notice's result code and intent back to HomeActivity, which stores the answer
        // and acts on it.
        shadowOf(home).receiveResult(request, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
        return home;
    }

    @Test
    public void notice() {
        UserNoticeDailog notice = Robolectric.buildActivity(UserNoticeDailog.class).setup().get();
        notice.findViewById(R.id.ok_bt).performClick();
        // OK with the box unticked only shows a toast; back is then ignored, so the notice cannot
        // be left without an answer.
        assertEquals("您未同意相关协议和政策", ShadowToast.getTextOfLatestToast());
        notice.onBackPressed();
        assertFalse(notice.isFinishing());

        HomeActivity declined = noticeAnswer(R.id.cancel_bt, false);
        // Declining stores false (the default of true proves the key was written) and closes the
        // app.
        assertFalse(prefs.getBoolean(USER_NOTICE, true));
        assertTrue(declined.isFinishing());

        HomeActivity accepted = noticeAnswer(R.id.ok_bt, true);
        assertTrue(prefs.getBoolean(USER_NOTICE, false));
        // After accepting, SelectionActivity is expected within 1 s, sooner than the 3 s launch
        // delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(SelectionActivity.class.getName(), started(accepted));
    }

    @Test
    public void privacyPolicy() {
        UserNoticeDailog notice = Robolectric.buildActivity(UserNoticeDailog.class).setup().get();
        notice.findViewById(R.id.privacy_policy_tv).performClick();
        // The policy opens on top of the notice, which stays open for the answer.
        Intent open = shadowOf(notice).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(notice.isFinishing());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, open).setup().get();
        policy.findViewById(R.id.privacy_policy_link_tv).performClick();
        Intent page = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The link opens an https page through ACTION_VIEW, and the policy screen stays open until
        // its back button is pressed.
        assertTrue(page.getDataString().startsWith("https://"));
        assertFalse(policy.isFinishing());
        policy.findViewById(R.id.back_ib).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void selection() throws Exception {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // No active network, so SelectionActivity starts in device-clock mode.
        shadowOf(cm).setDefaultNetworkActive(false);
        ActivityController<SelectionActivity> c = Robolectric.buildActivity(SelectionActivity.class).setup();
        SelectionActivity s = c.get();
        // Expected date text in the US format, for example "Wednesday, 2 January".
        String today = new SimpleDateFormat("EEEE, d MMMM", Locale.US).format(new Date());
        // Offline: the device clock, ticking each second.
        assertEquals(today, s.dateView.getText().toString());
        assertTrue(s.amPmView.getText().toString().matches("AM|PM"));
        for (int i = 0; i < 2; i++) {
            // Blanking the time first proves that the next one-second tick wrote it again.
            s.timeView.setText("");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(s.timeView.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        }

        // A network comes up: the clock follows the network time.
        Calendar net = Calendar.getInstance();
        // 13:04:05 must appear as "01:04:05" with "PM", so the screen uses a 12-hour clock with a
        // separate AM/PM label.
        net.set(2030, Calendar.JANUARY, 2, 13, 4, 5);
        TimeSyncManager.referenceDate = net.getTime();
        shadowOf(cm).setDefaultNetworkActive(true);
        // The switch to network time runs off the main thread, so the loop waits up to 100 × 20 ms
        // = 2 s and idles the looper between waits.
        s.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 100 && !s.timeView.getText().toString().equals("01:04:05"); i++) {
            Thread.sleep(20);
            shadowOf(s.getMainLooper()).idle();
        }
        assertEquals("01:04:05", s.timeView.getText().toString());
        assertEquals("Wednesday, 2 January", s.dateView.getText().toString());
        assertEquals("PM", s.amPmView.getText().toString());

        // The network goes: back to the device clock.
        shadowOf(cm).setDefaultNetworkActive(false);
        s.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(s.getMainLooper()).idle();
        // The wait lets the background switch finish before the clock is advanced a second.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(today, s.dateView.getText().toString());
        // The device time can't be predicted, so the test only checks that the network time is
        // gone.
        assertNotEquals("01:04:05", s.timeView.getText().toString());

        s.tutorialButton.performClick();
        assertEquals(TurtorialActivity.class.getName(), started(s));
        assertTrue(s.isFinishing());
        // The first screen is destroyed before a second SelectionActivity is built to test Skip.
        c.destroy();
        SelectionActivity s2 = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        s2.skipButton.performClick();
        assertEquals(MainActivity.class.getName(), started(s2));
        assertTrue(s2.isFinishing());
    }

    /** Presses Next three times and returns the tutorial at its last step. */
    private TurtorialActivity tutorialAtEnd() {
        TurtorialActivity t = Robolectric.buildActivity(TurtorialActivity.class).setup().get();
        // Expected text and drawable after each Next; 0 skips the drawable check for the pairing
        // step, whose picture depends on the locale and is checked in tutorial().
        int[][] steps = {{R.string.Insert_batteries, R.drawable.batteries},
                {R.string.Press_RESET_button, R.drawable.reset}, {R.string.Tap_Pairing, 0}};
        for (int[] step : steps) {
            t.nextButton.performClick();
            assertEquals(t.getString(step[0]), t.instructionView.getText().toString());
            if (step[1] != 0) {
                assertEquals(step[1], shadowOf(t.illustrationView.getDrawable()).getCreatedFromResId());
            }
        }
        // After the third step the Next button reads End.
        assertEquals(t.getString(R.string.End), t.nextButton.getText().toString());
        return t;
    }

    @Test
    public void tutorial() {
        TurtorialActivity t = tutorialAtEnd();
        assertEquals(R.drawable.tap_pairing_en, shadowOf(t.illustrationView.getDrawable()).getCreatedFromResId());
        // End opens MainActivity and closes the tutorial.
        t.nextButton.performClick();
        assertEquals(MainActivity.class.getName(), started(t));
        assertTrue(t.isFinishing());

        Locale before = Locale.getDefault();
        // A Japanese default locale selects the jp pairing picture; the finally block restores the
        // locale so later tests keep their own.
        Locale.setDefault(Locale.JAPAN);
        try {
            ImageView jp = tutorialAtEnd().illustrationView;
            assertEquals(R.drawable.tap_pairing_jp, shadowOf(jp.getDrawable()).getCreatedFromResId());
        } finally {
            Locale.setDefault(before);
        }
    }
}
