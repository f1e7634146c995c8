/*
 * Tests that run the five services BLEservice1 to BLEservice5 against FakeClock objects, which
 * record every packet they receive and hold the time and pin they were given. ShadowApplication
 * queues each requested start, and playStarts creates or reuses one ServiceController per class
 * and delivers the start, as the phone would. The main looper is driven by hand with idle and
 * idleFor, while until polls as the services' own threads work. State shared across tests is reset
 * in phone(): the preference file, the static firstConnect, deviceForgotten and referenceDate
 * fields, and the appCore.
 */
package com.spark.reac.seikoclock_b01.ble_service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;

import app.alarm.TimeSyncManager;
import app.store.BleDeviceStore;
import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.MyApplication;
import com.spark.reac.seikoclock_b01.R;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.FakeClock;

/** Issue 7: the five clock services against the clock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClockConnectionTest {
    /**
     * P is the package prefix. ADDR is the extra that carries a clock address and is also the base
     * of the per-slot preference key ADDR + "_n". S + n is the prefix of service n's broadcast
     * actions.
     */
    static final String P = "com.spark.reac.seikoclock_b01.", ADDR = P + "HomeActivity.DEVICE_ADDRESS",
            S = P + "ble_service.BLEservice";
    /**
     * Service n sits at index n - 1, as everywhere below.
     */
    static final Class<?>[] SVC = {BLEservice1.class, BLEservice2.class, BLEservice3.class, BLEservice4.class, BLEservice5.class};
    /**
     * The pin a clock is expected to hold after pairing.
     */
    static final byte[] ID = {(byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6, 0x07, 0x18};
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sa = shadowOf(app);
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    final SharedPreferences prefs = app.getSharedPreferences(P + "HomeActivity.SHARE_PRE_STR", 0);
    /**
     * One controller per service class name, so a repeated start reaches the same instance instead
     * of creating a new one.
     */
    final Map<String, ServiceController<Service>> running = new HashMap<>();

    @Before public void phone() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Each test starts with Bluetooth enabled on the adapter.
        shadowOf(adapter).setEnabled(true);
        // No time server here: the watchdog, 30 s after the application starts, finds nothing to restart.
        MyApplication.instance.appCore = new TimeSyncManager(app, "localhost", true) {
            @Override public boolean bothThreadsStopped() {
                return false;
            }
        };
        TimeSyncManager.referenceDate = null;
        // These static flags outlive a test in the same JVM, so each test starts with all five
        // cleared.
        BLEservice1.firstConnect = BLEservice2.firstConnect = BLEservice3.firstConnect = false;
        BLEservice4.firstConnect = BLEservice5.firstConnect = false;
        BLEservice1.deviceForgotten = BLEservice2.deviceForgotten = BLEservice3.deviceForgotten = false;
        BLEservice4.deviceForgotten = BLEservice5.deviceForgotten = false;
    }

    @After public void tearDown() {
        // Only the control service that MainActivity starts is destroyed here.
        for (ServiceController<Service> c : running.values()) if (c.get() instanceof ControlConnService2) c.destroy();
        MainActivity.activityAlive = false;
        TimeSyncManager.referenceDate = null;
    }

    /** The main screen on a phone set up as a phone has it, and the control service it starts. */
    MainActivity mainScreen() {
        // Registers media info for the raw resource so the main screen's MediaPlayer can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.wusheng), new ShadowMediaPlayer.MediaInfo());
        // Notice accepted, fine location granted and location with GPS enabled, so MainActivity
        // goes ahead with its normal start.
        prefs.edit().putBoolean(P + "USER_NOTICE", true).commit();
        sa.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Turns MainActivity's start requests into running services.
        playStarts();
        return a;
    }

    /**
     * The phone's part: creates each service the app asked to start (once while it runs) and starts
     * it. Robolectric lists bindService's intent (no extras) with the started ones: binding a
     * running service does not start it again.
     */
    @SuppressWarnings("unchecked")
    void playStarts() {
        // Drains the queue of started services.
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            ServiceController<Service> c = running.get(i.getComponent().getClassName());
            if (c != null && i.getExtras() == null) continue;
            try {
                // The service is built from the start intent; a missing class fails the test.
                if (c == null) running.put(i.getComponent().getClassName(), c = Robolectric.buildService(
                        (Class<Service>) Class.forName(i.getComponent().getClassName()), i).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Every start is delivered with flags 0 and start id 1, and the intent's extras reach
            // the instance.
            c.withIntent(i).startCommand(0, 1);
        }
        idle();
    }

    void startAll(FakeClock[] clocks) {
        for (int n = 1; n <= 5; n++)
            app.startService(new Intent(app, SVC[n - 1]).putExtra(ADDR, clocks[n - 1].device.getAddress()));
        playStarts();
    }

    FakeClock[] clocks(byte... pin) {
        FakeClock[] c = new FakeClock[5];
        // Addresses end in 01 to 05, and each clock holds the given pin; clocks(ID) makes clocks
        // already paired with ID.
        for (int n = 1; n <= 5; n++) c[n - 1] = new FakeClock(adapter, "C0:00:00:00:00:0" + n, "ZS250S-M", pin);
        return c;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while the services' threads work, until ok holds. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        // Polls every 10 ms and fails after 10 s of wall time, idling the looper on each pass so
        // posted callbacks run.
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    static int count(FakeClock c, int head) {
        int k = 0;
        // The & 0xff lets heads above 0x7f, such as 0x93, match the unsigned head value.
        for (byte[] p : c.received) if ((p[0] & 0xff) == head) k++;
        return k;
    }

    Intent sent(String action) {
        Intent last = null;
        // The last broadcast with this action, or null if none was sent.
        for (Intent i : sa.getBroadcastIntents()) if (action.equals(i.getAction())) last = i;
        return last;
    }

    void syncAll(FakeClock[] clocks, int rounds) throws InterruptedException {
        // A round counts as done when every clock has exactly that many packets headed 0x31; the
        // idle afterwards delivers what followed them.
        until(() -> Arrays.stream(clocks).allMatch(c -> count(c, 0x31) == rounds));
        idle();
    }

    @Test public void pairsAndSyncsAClockFromTheMainScreen() throws Exception {
        MainActivity a = mainScreen();
        FakeClock clock = new FakeClock(adapter, "C0:00:00:00:00:01", "ZS250S-M");
        // The advertisement puts the clock at the top of the main screen's device list and enables
        // pairing.
        clock.advertise(adapter);
        idle();
        assertEquals("C0:00:00:00:00:01", a.devices.get(0).address);
        assertTrue(a.pairingButton.isEnabled());

        a.pairingButton.performClick();
        // The service start is checked after 500 ms of looper time.
        idleFor(500);
        Intent order = sa.peekNextStartedService();
        assertEquals(BLEservice1.class.getName(), order.getComponent().getClassName());
        assertEquals("C0:00:00:00:00:01", order.getStringExtra(ADDR));
        playStarts();
        assertTrue(a.service1Bound);
        until(() -> a.service1Synced);

        // Expected first packet: head 0x37 followed by the 8 bytes of ID, 9 bytes in all.
        byte[] pin = new byte[ID.length + 1];
        pin[0] = 0x37;
        System.arraycopy(ID, 0, pin, 1, ID.length);
        assertArrayEquals(pin, clock.received.get(0));
        assertArrayEquals(ID, clock.pin);
        // Compared in whole seconds, because the stored sync time and the clock's time may differ
        // in milliseconds.
        assertEquals(prefs.getLong("BLEservice1.LAST_SYNC_TIME_DATE", 0) / 1000, clock.time.getTimeInMillis() / 1000);
        assertEquals("C0:00:00:00:00:01", prefs.getString(ADDR + "_1", null));
        assertEquals("ZS250S-M", BleDeviceStore.prefs(app).getString("C0:00:00:00:00:01", null));
        assertEquals(app.getString(R.string.Clock_sync_succeeded), a.devices.get(a.devices.size() - 1).syncState);
        assertEquals(R.drawable.clock_5_paired, shadowOf(a.pairingState1.getDrawable()).getCreatedFromResId());
    }

    @Test public void eachServiceSendsTheNetworkTimeToItsBoundClock() throws Exception {
        Calendar net = Calendar.getInstance();
        // clear() zeroes the milliseconds, so the exact Date comparison below can hold.
        net.clear();
        net.set(2031, Calendar.MARCH, 4, 5, 6, 7);
        TimeSyncManager.referenceDate = net.getTime();
        FakeClock[] clocks = clocks(ID);
        startAll(clocks);
        syncAll(clocks, 1);
        for (int n = 1; n <= 5; n++) {
            FakeClock c = clocks[n - 1];
            // These clocks already hold ID, so the first packet is the single byte 0x38 and no pin
            // packet is sent.
            assertArrayEquals(new byte[]{0x38}, c.received.get(0));
            assertEquals(net.getTime(), c.time.getTime());
            assertEquals(net.getTimeInMillis(), prefs.getLong("BLEservice" + n + ".LAST_SYNC_TIME_DATE", 0));
            Intent done = sent(S + n + ".ACTION_SYNC_FINISH");
            assertEquals(c.device.getAddress(), done.getStringExtra("CONN_DEVICE_ADDRESS"));
            assertEquals("ZS250S-M", done.getStringExtra("BLEservice" + n + ".CONN_DEVICE_NAME"));
        }
    }

    @Test public void resendsTheTimeOn0x93() throws Exception {
        FakeClock[] clocks = clocks(ID);
        startAll(clocks);
        syncAll(clocks, 1);
        // A 0x93 notification from each clock must bring a second 0x31 round.
        for (FakeClock c : clocks) c.notifyApp(0x93);
        syncAll(clocks, 2);
    }

    @Test public void aClockBoundToAnotherPhoneIsForgotten() throws Exception {
        // A two-byte pin that differs from ID, so each saved slot belongs to another phone.
        FakeClock[] clocks = clocks((byte) 0x12, (byte) 0x34);
        for (int n = 1; n <= 5; n++) {
            prefs.edit().putString(ADDR + "_" + n, clocks[n - 1].device.getAddress())
                    .putLong("BLEservice" + n + ".LAST_SYNC_TIME_DATE", System.currentTimeMillis()).commit();
            BleDeviceStore.bind(clocks[n - 1].device.getAddress(), "ZS250S-M", app);
        }
        MainActivity a = mainScreen();
        // Before the forget, the slot still shows as paired.
        assertEquals(R.drawable.clock_5_paired, shadowOf(a.pairingState5.getDrawable()).getCreatedFromResId());
        until(() -> IntStream.rangeClosed(1, 5).allMatch(n -> sent(S + n + ".ACTION_FORGET_DEVICE") != null));
        idle();
        for (int n = 1; n <= 5; n++) {
            assertNull(prefs.getString(ADDR + "_" + n, null));
            // The stored sync time becomes 0; a default of -1 would show if the key had been
            // removed instead.
            assertEquals(0, prefs.getLong("BLEservice" + n + ".LAST_SYNC_TIME_DATE", -1));
            assertFalse(BleDeviceStore.prefs(app).contains(clocks[n - 1].device.getAddress()));
            assertNotNull(sent(P + "MainActivity.UNBIND_SERVICE_" + n));
            assertNull(clocks[n - 1].time);
        }
        for (ServiceController<Service> c : running.values())
            if (!(c.get() instanceof ControlConnService2)) assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(0, a.pairedCount);
        assertEquals(R.drawable.clock_5_no_paired, shadowOf(a.pairingState1.getDrawable()).getCreatedFromResId());
    }

    @Test public void aDroppedLinkReconnectsUnlessTheClockWasForgotten() throws Exception {
        FakeClock[] clocks = clocks(ID);
        startAll(clocks);
        syncAll(clocks, 1);
        for (FakeClock c : clocks) c.drop();
        // 45 s of looper time lets each service's reconnect delay pass; each device then has two
        // GATT objects, one per connect.
        idleFor(45000);
        syncAll(clocks, 2);
        for (FakeClock c : clocks) assertEquals(2, shadowOf(c.device).getBluetoothGatts().size());

        // What the main screen does on a sync finish, and what a pin mismatch does.
        BLEservice1.deviceForgotten = BLEservice2.deviceForgotten = BLEservice3.deviceForgotten = true;
        BLEservice4.deviceForgotten = BLEservice5.deviceForgotten = true;
        for (FakeClock c : clocks) c.drop();
        idleFor(45000);
        for (FakeClock c : clocks) {
            assertTrue(shadowOf(c.gatt).isClosed());
            assertEquals(2, shadowOf(c.device).getBluetoothGatts().size());
        }
        for (ServiceController<Service> c : running.values()) assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void aDiscoveryThatDoesNotFinishDisconnects() throws Exception {
        FakeClock[] clocks = clocks(ID);
        // Service discovery never completes: the link is still up at 4.9 s and closed at 5.0 s, so
        // a 5 s timeout falls between.
        for (FakeClock c : clocks) c.discovers = false;
        startAll(clocks);
        idleFor(4900);
        for (FakeClock c : clocks) assertTrue(shadowOf(c.gatt).isConnected());
        idleFor(100);
        for (int n = 1; n <= 5; n++) {
            assertFalse(shadowOf(clocks[n - 1].gatt).isConnected());
            assertNotNull(sent(S + n + ".ACTION_GATT_DISCONNECTED"));
        }
    }

    @Test public void theMainScreenBindsEachServiceAndUnbindsItOnce() {
        MainActivity a = mainScreen();
        FakeClock[] clocks = clocks(ID);
        for (FakeClock c : clocks) c.discovers = false;
        startAll(clocks);
        // The connections are taken before the unbind, so each can be counted in the unbound list.
        ServiceConnection[] conns = {a.service1Connection, a.service2Connection, a.service3Connection,
                a.service4Connection, a.service5Connection};
        assertTrue(a.service1Bound && a.service2Bound && a.service3Bound && a.service4Bound && a.service5Bound);
        for (ServiceController<Service> c : running.values()) if (!(c.get() instanceof ControlConnService2)) c.destroy();
        idle();
        for (int n = 1; n <= 5; n++) app.sendBroadcast(new Intent(P + "MainActivity.UNBIND_SERVICE_" + n));
        idle();
        // Exactly one unbind per connection, even after the services were destroyed before the
        // unbind broadcasts.
        for (ServiceConnection conn : conns)
            assertEquals(1, Collections.frequency(sa.getUnboundServiceConnections(), conn));
        assertFalse(a.service1Bound || a.service2Bound || a.service3Bound || a.service4Bound || a.service5Bound);
    }
    Service svc(int n) {
        return running.get(SVC[n - 1].getName()).get();
    }

    @Test public void aNetworkTimeThatStandsStillRunsOnToTheNextWholeSecond() throws Exception {
        Calendar net = Calendar.getInstance();
        net.clear();
        net.set(2031, Calendar.MARCH, 4, 5, 6, 7);
        // The network time 05:06:07.500 has to reach each clock as 05:06:08.000.
        net.set(Calendar.MILLISECOND, 500);
        TimeSyncManager.referenceDate = net.getTime();
        FakeClock[] clocks = clocks(ID);
        startAll(clocks);
        syncAll(clocks, 1);
        net.set(Calendar.SECOND, 8);
        net.set(Calendar.MILLISECOND, 0);
        for (FakeClock c : clocks) assertEquals(net.getTime(), c.time.getTime());
    }

    @Test public void aFailedConnectWithStatus133ClosesTheGattAndRetriesLater() throws Exception {
        FakeClock[] clocks = clocks(ID);
        startAll(clocks);
        syncAll(clocks, 1);
        // A connection change with status 133 closes the GATT at once, and a new round follows
        // after the retry delay.
        for (FakeClock c : clocks) shadowOf(c.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        for (FakeClock c : clocks) assertTrue(shadowOf(c.gatt).isClosed());
        idleFor(45000);
        syncAll(clocks, 2);
    }

    @Test public void aSecondStartClosesTheFirstGattAndLeavesNoRetryAfterDestroy() {
        // Two rounds of starts, with addresses ending 0A:0n and then 0B:0n; the second start
        // closes the first GATT.
        for (String last : new String[]{"A", "B"}) {
            for (int n = 1; n <= 5; n++)
                app.startService(new Intent(app, SVC[n - 1]).putExtra(ADDR, "C0:00:00:00:0" + last + ":0" + n));
            playStarts();
        }
        for (int n = 1; n <= 5; n++) {
            assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice("C0:00:00:00:0A:0" + n)).getBluetoothGatts().get(0)).isClosed());
            running.get(SVC[n - 1].getName()).destroy();
        }
        // Once destroyed, no service sends STOP_SERVICE during 50 s of looper time.
        idleFor(50000);
        for (int n = 1; n <= 5; n++) assertNull(sent(S + n + ".STOP_SERVICE"));
    }

    @Test public void aNewResendReplacesThePendingOneSoCancelStopsThemAll() throws Exception {
        FakeClock[] clocks = clocks(ID);
        startAll(clocks);
        syncAll(clocks, 1);
        // Two resend-enabled 0x41 packets per service, then each class's own cancel; 10 s of
        // looper time must leave exactly two 0x41 packets, with no resend.
        ArrayList<Integer> p = new ArrayList<>(Collections.singletonList(0x41));
        for (int k = 0; k < 2; k++) {
            ((BLEservice1) svc(1)).sendPacket("t", p, true);
            ((BLEservice2) svc(2)).sendPacket("t", p, true);
            ((BLEservice3) svc(3)).sendPacket("t", p, true);
            ((BLEservice4) svc(4)).sendPacket("t", p, true);
            ((BLEservice5) svc(5)).sendPacket("t", p, true);
        }
        ((BLEservice1) svc(1)).cancelPendingAndNotify();
        ((BLEservice2) svc(2)).cancelPendingAndNotify();
        ((BLEservice3) svc(3)).cancelResend();
        ((BLEservice4) svc(4)).cancelResend();
        ((BLEservice5) svc(5)).cancelPendingResend();
        idleFor(10000);
        for (FakeClock c : clocks) assertEquals(2, count(c, 0x41));
    }

    @Test public void aRetriedResendStopsWhenTheLinkIsClosedDuringItsPause() throws Exception {
        FakeClock[] clocks = clocks(ID);
        startAll(clocks);
        syncAll(clocks, 1);
        ArrayList<Integer> p = new ArrayList<>(Collections.singletonList(0x41));
        BLEservice3 s3 = (BLEservice3) svc(3);
        BLEservice4 s4 = (BLEservice4) svc(4);
        // Vector, because both sender threads may add to the list.
        List<Throwable> errors = new Vector<>();
        Thread[] sends = {new Thread(() -> s3.sendPacketWithDelay("t", p, true, 3000)),
                new Thread(() -> s4.sendPacketWithDelay("t", p, true, 3000))};
        for (int i = 0; i < 2; i++) {
            // The clock rejects writes, so the send goes into its retry pause.
            shadowOf(clocks[2 + i].gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
            sends[i].setUncaughtExceptionHandler((t, e) -> errors.add(e));
            sends[i].start();
        }
        Thread.sleep(75); // the first write failed; each send pauses 150 ms before it writes again
        s3.close();
        s4.close();
        for (Thread t : sends) t.join();
        // Closing the link during the pause must let both sends end without throwing.
        assertEquals(Collections.emptyList(), errors);
    }
}
