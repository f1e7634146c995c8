/*
 * Drives ControlConnService2 under Robolectric and checks how it reacts to being started, to
 * order, Bluetooth-state and time-tick broadcasts, to its music poll reaching certain hours, and
 * to being destroyed; the last test does the same for BackGroundService. setUp seeds the shared
 * preferences with the addresses for slots 1 and 3, registers the sound resource with the media
 * shadow so the service can create its player, and pins the time the poll reads. tearDown restores
 * the default zone and clears that time, then destroys the service only if it still counts as
 * started. The helpers start the service, send a broadcast and run the main looper, and drain the
 * shadow's started and stopped service queues into short strings that the assertions compare.
 */
package com.spark.reac.seikoclock_b01.ble_service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alarm.TimeSyncManager;
import com.spark.reac.seikoclock_b01.AlarmActivity;
import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;
import com.spark.reac.seikoclock_b01.wakeService.BackGroundService;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {
    /**
     * P is the package prefix shared by the preference file, its keys and the broadcast actions;
     * A1 and A3 are the only stored addresses, and the tests expect exactly slots 1 and 3 to be
     * started from them.
     */
    static final String P = "com.spark.reac.seikoclock_b01.", A1 = "AA:00:00:00:00:01", A3 = "AA:00:00:00:00:03";
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sa = shadowOf(app);
    final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds the controller of the last service built, so tearDown and the tests can destroy it;
     * each call to start overwrites it.
     */
    ServiceController<ControlConnService2> c;

    @Before public void setUp() {
        // The phone's media stack: MediaPlayer.create(ctx, resId) opens "android.resource://pkg/resId".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.wusheng), new ShadowMediaPlayer.MediaInfo());
        // commit writes synchronously, so both addresses are readable as soon as the service
        // starts.
        app.getSharedPreferences(P + "HomeActivity.SHARE_PRE_STR", 0).edit()
                .putString(P + "HomeActivity.DEVICE_ADDRESS_1", A1).putString(P + "HomeActivity.DEVICE_ADDRESS_3", A3).commit();
        // The flag is static and outlives each test, so it is reset here; the three-hour-mark test
        // expects a stop only while it is false.
        MainActivity.activityAlive = false;
        // MusicScheduler reads this time: 01:00 is in neither of its windows, so what it does
        // does not hang on the hour the tests run at.
        Calendar one = Calendar.getInstance();
        one.set(Calendar.HOUR_OF_DAY, 1);
        one.set(Calendar.MINUTE, 0);
        TimeSyncManager.referenceDate = one.getTime();
    }

    @After public void tearDown() {
        TimeZone.setDefault(zone);
        TimeSyncManager.referenceDate = null;
        // The three-hour-mark test leaves started false and destroys its own service, so tearDown
        // skips it.
        if (c != null && ControlConnService2.started) c.destroy();
    }

    ControlConnService2 start(Intent i) {
        // Runs onCreate, then one onStartCommand with flags 0 and start id 1.
        c = Robolectric.buildService(ControlConnService2.class, i).create().startCommand(0, 1);
        return c.get();
    }

    void send(String action, String key, Object v) {
        Intent i = new Intent(action);
        // Only String and Integer extras are handled: any other non-null type fails the Integer
        // cast with a ClassCastException, and null sends the bare action.
        if (v instanceof String) i.putExtra(key, (String) v); else if (v != null) i.putExtra(key, (Integer) v);
        app.sendBroadcast(i);
        // Robolectric delivers the broadcast through the main looper, so idling it runs the
        // receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> started() {
        List<String> l = new ArrayList<>();
        // Draining the queue means each call returns only what was started since the last call,
        // which is why tests call started() once to discard the slots started at service start;
        // entries read like "BLEservice1=AA:00:00:00:00:01".
        for (Intent i; (i = sa.getNextStartedService()) != null; )
            l.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "") + "=" + i.getStringExtra(P + "HomeActivity.DEVICE_ADDRESS"));
        return l;
    }

    String stopped() {
        StringBuilder b = new StringBuilder();
        // The greedy pattern strips everything up to the last "ice", so ...ble_service.BLEservice4
        // becomes "4" and stops of all five slots in order read "12345".
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) b.append(i.getComponent().getClassName().replaceAll(".*ice", ""));
        return b.toString();
    }

    @Test public void alarmActivityStartsControlServiceWhichStartsStoredSlots() {
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        TextView v = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(a.getString(R.string.alarm_msg), v.getText().toString());
        // The first service the activity started must be ControlConnService2, and the test then
        // runs it from that same intent.
        Intent i = sa.getNextStartedService();
        assertEquals(ControlConnService2.class.getName(), i.getComponent().getClassName());

        ControlConnService2 s = start(i);
        ShadowService ss = shadowOf(s);
        assertTrue(ControlConnService2.started);
        assertEquals("SeikoClockB01", ss.getLastForegroundNotification().getChannelId());
        assertNotEquals(0, ss.getLastForegroundNotificationId()); // the platform refuses id 0
        assertFalse(ss.isForegroundStopped());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("SeikoClockB01"));
        // The receiver held in the service's field must be the one registered with the
        // application.
        assertTrue(sa.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == s.receiver));
        assertTrue(s.mediaPlayer.isPlaying() && s.mediaPlayer.isLooping());
        // A volume sum of zero means both channels are silent while the looping player keeps
        // running.
        assertEquals(0f, shadowOf(s.mediaPlayer).getLeftVolume() + shadowOf(s.mediaPlayer).getRightVolume(), 0f);
        assertTrue(ControlConnService2.musicSchedulerThread.isAlive());
        // Slots 2, 4 and 5 have no stored address, so only 1 and 3 are expected, in that order.
        assertEquals(Arrays.asList("BLEservice1=" + A1, "BLEservice3=" + A3), started());
    }

    @Test public void receiverOrdersStartAndStopSlots() {
        start(new Intent(app, ControlConnService2.class));
        // Discards the slots started by onStartCommand so the next lists hold only what each
        // broadcast caused.
        started();
        // The address comes from the extra rather than from preferences, and the started slot is
        // 2.
        send(P + "MainActivity.BLE_ORDER_CONNECT_2", P + "HomeActivity.DEVICE_ADDRESS", "BB:00:00:00:00:02");
        assertEquals(Arrays.asList("BLEservice2=BB:00:00:00:00:02"), started());
        send(P + "MainActivity.BLE_ORDER_CONNECT_ALL", null, null);
        assertEquals(Arrays.asList("BLEservice1=" + A1, "BLEservice3=" + A3), started());
        send(P + "MainActivity.BLE_ORDER_DISCONNECT_ALL", null, null);
        // DISCONNECT_ALL stops all five slots, 1 to 5, including those never started.
        assertEquals("12345", stopped());
        // A slot's own STOP_SERVICE action stops only that slot, and the last broadcast sent must
        // then be the matching UNBIND_SERVICE_4 action.
        send(P + "ble_service.BLEservice4.STOP_SERVICE", null, null);
        assertEquals("4", stopped());
        List<Intent> sent = sa.getBroadcastIntents();
        assertEquals(P + "MainActivity.UNBIND_SERVICE_4", sent.get(sent.size() - 1).getAction());
    }

    @Test public void bluetoothOnStartsSlotsOffStopsThemTurningDoesNothing() {
        start(new Intent(app, ControlConnService2.class));
        started();
        String st = BluetoothAdapter.ACTION_STATE_CHANGED, k = BluetoothAdapter.EXTRA_STATE;
        // The transitional states go first and must neither start nor stop any slot.
        send(st, k, BluetoothAdapter.STATE_TURNING_ON);
        send(st, k, BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("", stopped());
        assertTrue(started().isEmpty());
        send(st, k, BluetoothAdapter.STATE_ON);
        assertEquals(Arrays.asList("BLEservice1=" + A1, "BLEservice3=" + A3), started());
        send(st, k, BluetoothAdapter.STATE_OFF);
        assertEquals("12345", stopped());
    }

    /** Sets the default zone so that the device clock now reads a 3-hour mark plus {@code minutes}, then ticks. */
    void tickAt(int minutes) throws Exception {
        // Within 2 s of a minute boundary it waits into the next minute, so the minute read below
        // and the minute the service sees at the tick are the same.
        if (new Date().getTime() % 60000 > 58000) Thread.sleep(2500);
        // m counts minutes since the last UTC three-hour mark, the epoch minute count modulo 180.
        long m = new Date().getTime() / 60000 % 180;
        // The offset minutes - m moves local time onto the mark: at 10:50 UTC m is 110, so
        // tickAt(0) sets an offset of -110 minutes and local time reads 09:00, while tickAt(1)
        // reads 09:01.
        TimeZone.setDefault(new SimpleTimeZone((int) (minutes - m) * 60000, "T"));
        send(Intent.ACTION_TIME_TICK, null, null);
    }

    @Test public void tickAtThreeHourMarkStopsAllUnlessMainScreenLives() throws Exception {
        ControlConnService2 s = start(new Intent(app, ControlConnService2.class));
        // A tick at the mark while the main screen is alive, then a tick one minute past with it
        // gone, must both leave every slot running.
        MainActivity.activityAlive = true;
        tickAt(0);
        MainActivity.activityAlive = false;
        tickAt(1);
        assertEquals("", stopped());
        assertFalse(shadowOf(s).isStoppedBySelf());
        // At the mark with the main screen gone, all five slots must stop and the service must
        // stop itself.
        tickAt(0);
        assertEquals("12345", stopped());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(ControlConnService2.started);
        // started is now false, so tearDown will not destroy this service and the test does it
        // here.
        c.destroy();
    }

    /** Sets the time MusicScheduler reads, wakes its poll and gives it time to act. */
    boolean playingAt(Thread t, MediaPlayer mp, int hour, int minute) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Only hour and minute change; the date and the seconds stay those of now.
        TimeSyncManager.referenceDate = cal.getTime();
        t.interrupt();
        Thread.sleep(300);
        return mp.isPlaying();
    }

    @Test public void musicSchedulerPlaysAndPausesInItsHours() throws Exception {
        ControlConnService2 s = start(new Intent(app, ControlConnService2.class));
        Thread t = ControlConnService2.musicSchedulerThread;
        MediaPlayer mp = s.mediaPlayer;
        // From the assertions: 00:15 plays and 00:16 does not, 02:44 does not while 02:45 and
        // 04:30 do, 21:59 does not and 23:45 does.
        assertTrue(playingAt(t, mp, 0, 15));
        assertFalse(playingAt(t, mp, 0, 16));
        assertFalse(playingAt(t, mp, 2, 44));
        assertTrue(playingAt(t, mp, 2, 45));
        assertTrue(playingAt(t, mp, 4, 30));
        assertFalse(playingAt(t, mp, 21, 59));
        assertTrue(playingAt(t, mp, 23, 45));
    }

    @Test public void destroyReleasesPlayerUnregistersAndEndsPollThenRestartsFresh() throws Exception {
        ControlConnService2 s = start(new Intent(app, ControlConnService2.class));
        Thread t = ControlConnService2.musicSchedulerThread;
        MediaPlayer mp = s.mediaPlayer;
        c.destroy();
        // END is the shadow's state once the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(sa.getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == s.receiver));
        // Interrupting first means the join need not wait out the poll's own wait; the thread must
        // then end within 2 s.
        t.interrupt();
        t.join(2000);
        assertFalse(t.isAlive());
        start(new Intent(app, ControlConnService2.class));
        // A fresh start must create a new, running poll thread rather than reuse the ended one.
        assertNotSame(t, ControlConnService2.musicSchedulerThread);
        assertTrue(ControlConnService2.musicSchedulerThread.isAlive());
    }

    @Test public void backGroundServiceLoopsInForegroundRefusesBindingReleasesOnDestroy() {
        Intent i = new Intent(app, BackGroundService.class);
        ServiceController<BackGroundService> b = Robolectric.buildService(BackGroundService.class, i).create().startCommand(0, 1);
        BackGroundService s = b.get();
        // The notification kept in the service's field must be the very one handed to
        // startForeground.
        assertSame(s.notification, shadowOf(s).getLastForegroundNotification());
        assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());
        assertTrue(s.mediaPlayer.isPlaying() && s.mediaPlayer.isLooping());
        // Binding is refused: onBind must throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> s.onBind(i));
        MediaPlayer mp = s.mediaPlayer;
        b.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }
}
