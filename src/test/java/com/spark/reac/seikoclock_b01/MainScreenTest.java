/*
 * Drives MainActivity on Robolectric's simulated phone and checks its effects through what the
 * framework records: toasts, dialogs, started activities and services, broadcasts, scan callbacks,
 * alarms and the preference slots. phone() puts every check into its passing state before each
 * test. end() destroys every screen start() created and clears the static flags. The helpers store
 * a clock in a slot the way the app keeps it, make a device advertise to the registered scan
 * callback, and list the addresses sent with a broadcast action. Timers run by advancing the main
 * looper's clock with idle, while the screen's refresh thread needs real sleeps through tick.
 */
package com.spark.reac.seikoclock_b01;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import app.alarm.SyncTimeRunnable;
import app.alarm.TimeSyncManager;
import app.store.BleDeviceStore;
import com.spark.reac.seikoclock_b01.ble_service.ControlConnService2;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, through MainActivity as the app starts it, on a phone set up as a phone has it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Key and action prefixes are built by concatenation. ADDR followed by "_" and a slot number
     * is a slot's address key, and ADDR alone is the extra naming the address in order broadcasts.
     * S followed by a slot number starts a slot service's actions.
     */
    static final String P = "com.spark.reac.seikoclock_b01.", H = P + "HomeActivity.", ADDR = H + "DEVICE_ADDRESS",
            M = P + "MainActivity.", S = P + "ble_service.BLEservice";
    Application app;
    SharedPreferences prefs;
    BluetoothAdapter bt;
    /**
     * Every started controller is kept here so end() can destroy it even when the test fails
     * midway.
     */
    final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(H + "SHARE_PRE_STR", 0);
        // Set before any screen starts, so each screen starts with this flag already stored.
        prefs.edit().putBoolean(P + "USER_NOTICE", true).commit();
        // Location on, permission granted, Bluetooth on and BLE present give each startup check
        // its passing branch. Single tests turn one off.
        location(true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        bt = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // No time server here: the watchdog, 30 s after the application starts, finds nothing to restart.
        MyApplication.instance.appCore = new TimeSyncManager(app, "localhost", true) {
            @Override public boolean bothThreadsStopped() {
                return false;
            }
        };
        // Static flags outlive a test, so they are cleared before it as well as after.
        resetStatics();
    }

    @After
    public void end() {
        for (ActivityController<MainActivity> c : screens) {
            // Each screen has uiRunning cleared and is then destroyed.
            c.get().uiRunning = false;
            c.destroy();
        }
        resetStatics();
    }

    static void resetStatics() {
        MainActivity.activityAlive = false;
        BLEAddressPermDailog.dailogShown = false;
        TimeSyncManager.referenceDate = null;
        ControlConnService2.started = false;
    }

    void location(boolean on) {
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        // The overall switch and both providers are set together, so whichever one the screen
        // reads sees the same state.
        lm.setLocationEnabled(on);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    MainActivity start() {
        // setup() takes the screen through create, start, resume and visible. idle(0) then runs
        // what those steps posted for now.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        idle(0);
        return c.get();
    }

    static void idle(long ms) {
        // Advances the main looper's simulated clock by ms and runs every task due in that span.
        // idle(0) runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the screen's 100 ms refresh thread post at least once, then runs what it posted. */
    static void tick() throws InterruptedException {
        // The refresh thread is a real thread, so real time must pass. 250 ms gives its 100 ms
        // loop at least two passes.
        Thread.sleep(250);
        idle(0);
    }

    /** A clock (or another device) advertises: the scan hands its result to the callback the app registered. */
    void advertise(String name, String address) {
        BluetoothDevice d = bt.getRemoteDevice(address);
        shadowOf(d).setName(name);
        // RSSI -60 and an empty scan record mean only the name and address can decide whether the
        // device is listed.
        shadowOf(bt).getSingleLeScanCallback().onLeScan(d, -60, new byte[0]);
    }

    void store(int slot, String address, long syncTime) {
        // The slot's address key and its last sync time are what the screen reads for that slot. A
        // sync time of 0 marks a clock that has never synced.
        prefs.edit().putString(ADDR + "_" + slot, address).putLong("BLEservice" + slot + ".LAST_SYNC_TIME_DATE", syncTime).commit();
        // The bound-clock record completes what a paired clock leaves behind.
        BleDeviceStore.bind(address, "clock" + slot, app);
    }

    List<String> sent(String action) {
        List<String> addresses = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Addresses come in send order. A matching broadcast without the extra adds null.
            if (action.equals(i.getAction())) addresses.add(i.getStringExtra(ADDR));
        }
        return addresses;
    }

    static int res(Drawable d) {
        // Compares drawables by the resource id they were made from, since the objects themselves
        // differ.
        return shadowOf(d).getCreatedFromResId();
    }

    static void assertIcons(MainActivity m, int lit) {
        ImageView[] icons = {m.pairingState1, m.pairingState2, m.pairingState3, m.pairingState4, m.pairingState5};
        for (int i = 0; i < 5; i++) {
            // Icons 1 to lit must show the paired image, and the rest the not-paired image.
            assertEquals("icon " + (i + 1), i < lit ? R.drawable.clock_5_paired : R.drawable.clock_5_no_paired, res(icons[i].getDrawable()));
        }
    }

    /**
     * This deprecated constructor counts years from 1900 and months from 0. The result is a
     * Thursday at 13:05:09 local time, chosen to test 12-hour formatting.
     */
    static final Date MARCH_4TH = new Date(121, Calendar.MARCH, 4, 13, 5, 9);

    /**
     * Without network time the clock shows the device time. With referenceDate set, the date, time
     * and AM/PM follow it, and destroying the screen ends its refresh thread.
     */
    @Test
    public void clockShowsNetworkTimeElseDeviceTimeRefreshedEvery100ms() throws Exception {
        MainActivity m = start();
        // Clearing the text first means a value left over from startup cannot pass.
        m.timeText.setText("");
        long from = System.currentTimeMillis();
        tick(); // the device clock, as no network time came
        TreeSet<String> seconds = new TreeSet<>();
        // Lists every h:mm:ss from before the tick until a second after it, in 500 ms steps.
        // Whichever second the thread formatted is then in the set. From 10:00:00.800 to
        // 10:00:01.100 this gives 10:00:00, 10:00:01 and 10:00:02.
        for (long t = from; t <= System.currentTimeMillis() + 999; t += 500) seconds.add(new SimpleDateFormat("h:mm:ss").format(new Date(t)));
        assertTrue(m.timeText.getText() + " " + seconds, seconds.contains(m.timeText.getText().toString()));
        // The refresh thread hands this runnable to the UI thread; it is run here so that nothing in between
        // changes the network time.
        TimeSyncManager.referenceDate = MARCH_4TH;
        // The test runs on the main thread, so runOnUiThread runs the runnable at once and the
        // texts can be read straight after.
        m.runOnUiThread(new SyncTimeRunnable(m.uiThread));
        assertEquals("Thursday, 4 March", m.dateText.getText().toString());
        // Hours are 12-hour without a leading zero, so 13:05:09 shows as 1:05:09.
        assertEquals("1:05:09", m.timeText.getText().toString());
        assertEquals("PM", m.amPmText.getText().toString());
        // referenceTime keeps the milliseconds of the network time the screen last showed.
        assertEquals(MARCH_4TH.getTime(), m.referenceTime);
        // Removed from the list so end() does not destroy this screen a second time.
        screens.remove(0).destroy();
        m.uiThread.join(1000);
        // Destroying the screen ends its refresh thread within a second.
        assertFalse(m.uiThread.isAlive());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void clockUsesJapaneseDateOrderInRegionJP() {
        MainActivity m = start();
        TimeSyncManager.referenceDate = MARCH_4TH;
        m.runOnUiThread(new SyncTimeRunnable(m.uiThread));
        // The month array gives the number 3, to which 月 is appended, followed by the day with 日
        // and then the weekday.
        assertEquals("3月4日 木曜日", m.dateText.getText().toString());
        assertEquals("午後", m.amPmText.getText().toString());
    }

    /**
     * A phone without BLE finishes the screen at once with a toast. Bluetooth switched off is
     * asked for, and the screen finishes if the user cancels. A phone with no adapter finishes
     * with its own toast.
     */
    @Test
    public void checksLeaveWithoutBleOrAdapterAndWhenBluetoothStaysOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the BLE feature the screen finishes during its first start.
        assertTrue(start().isFinishing());
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(bt).setEnabled(false);
        MainActivity m = start();
        // With Bluetooth off, the screen asks the system to enable it and waits for the result.
        ShadowActivity.IntentForResult ask = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertFalse(m.isFinishing());
        // Declining that request finishes the screen.
        shadowOf(m).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(m.isFinishing());

        // No adapter: checked up to the screen's resume only; its queued scan and its onDestroy call the
        // missing adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        m = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // uiRunning is cleared by hand, since this screen is not in screens and end() never
        // handles it.
        m.uiRunning = false;
        assertTrue(m.isFinishing());
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Location off opens a dialog on every start. Its positive button opens the location settings
     * and its negative button only closes it. The first-use hint shows on the first start only.
     */
    @Test
    public void checksLocationOffDialogAndFirstUseHintOnFirstStartOnly() {
        location(false);
        MainActivity m = start();
        assertEquals(View.VISIBLE, m.firstUseText.getVisibility());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.scan_dialog_open_gps), shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button leads to the system's location settings and then closes the dialog.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
        assertFalse(d.isShowing());

        m = start();
        // The second start hides the hint, so the first start must leave a record that survives
        // into the next screen.
        assertEquals(View.GONE, m.firstUseText.getVisibility());
        d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(d.isShowing());
        // The negative button opens nothing.
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    /** Starts the screen without location permission; the phone shows the dialog it opens, whose button is tapped. */
    MainActivity permissionDialog(int button) {
        // With the permission denied, the screen opens its own explanation dialog activity for a
        // result.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        MainActivity m = start();
        ShadowActivity.IntentForResult open = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(BLEAddressPermDailog.class.getName(), open.intent.getComponent().getClassName());
        // The dialog activity is built from the screen's own intent, as the system would build it.
        BLEAddressPermDailog d = Robolectric.buildActivity(BLEAddressPermDailog.class, open.intent).setup().get();
        idle(11000); // the scan's timers ask again: no second dialog while one is open
        assertNull(shadowOf(m).getNextStartedActivityForResult());
        // The tapped button sets the dialog's result. receiveResult hands that result back to the
        // screen as the system would.
        d.findViewById(button).performClick();
        shadowOf(m).receiveResult(open.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        return m;
    }

    /**
     * Pressing OK in the explanation dialog requests fine location, and the scan starts only once
     * it is granted.
     */
    @Test
    public void permissionOkRequestsItAndAGrantStartsTheScan() {
        MainActivity m = permissionDialog(R.id.ok_bt);
        ShadowActivity.PermissionsRequest r = shadowOf(m).getLastRequestedPermission();
        // The result call below must repeat this request code.
        assertEquals(34, r.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, r.requestedPermissions);
        // Nothing scans while the request is pending.
        assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The permission is granted on the phone first, so the screen's own check agrees with the
        // result.
        m.onRequestPermissionsResult(34, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(bt).getLeScanCallbacks().contains(m.leScanCallback));
    }

    /**
     * A denial shows the rationale text and a toast, and closing the screen afterwards asks for
     * nothing more.
     */
    @Test
    public void permissionDenialShowsRationaleAndToast() {
        MainActivity m = permissionDialog(R.id.ok_bt);
        ShadowActivity.PermissionsRequest r = shadowOf(m).getLastRequestedPermission();
        m.onRequestPermissionsResult(34, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, m.permissionRationale.getVisibility());
        assertEquals(app.getString(R.string.scan_no_required_permission), ShadowToast.getTextOfLatestToast());
        screens.remove(0).destroy(); // closing the screen asks for nothing
        // The same request object shows no new request was made.
        assertSame(r, shadowOf(m).getLastRequestedPermission());
    }

    /**
     * Cancel in the explanation dialog leaves the screen without a request, a new dialog or a
     * scan, even after a minute of timers.
     */
    @Test
    public void permissionCancelStopsScanning() {
        MainActivity m = permissionDialog(R.id.cancel_bt);
        idle(60000);
        assertNull(shadowOf(m).getLastRequestedPermission());
        assertNull(shadowOf(m).getNextStartedActivityForResult());
        assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());
    }

    /**
     * The scan skips clocks already in a slot and devices with other names. It keeps five new
     * clocks in arrival order, ignores repeats, and enables the pairing button once any clock is
     * listed. After 10 s the scan stops and clears the list, and it starts again 1 s later.
     */
    @Test
    public void scanListsFiveSupportedUnpairedClocksOnceAndRescansOnItsTimers() {
        store(1, "00:11:22:33:44:01", 0);
        MainActivity m = start();
        advertise("ZS250S-M 01", "00:11:22:33:44:01"); // paired already
        // A device with an unrelated name is not listed.
        advertise("Headphones", "00:11:22:33:44:02");
        // The button stays disabled while no clock is listed.
        assertFalse(m.pairingButton.isEnabled());
        // Seven advertisements hold six distinct addresses. The repeated A1 adds nothing, and A6
        // arrives after five are listed, so A1 to A5 stay.
        for (String a : new String[]{"A1", "A1", "A2", "A3", "A4", "A5", "A6"}) advertise("QHB201SM", "00:11:22:33:44:" + a);
        assertEquals(5, m.devices.size());
        assertEquals(5, m.deviceListView.getCount());
        for (int i = 0; i < 5; i++) assertEquals("00:11:22:33:44:A" + (i + 1), m.devices.get(i).address);
        assertTrue(m.pairingButton.isEnabled());
        assertEquals(app.getString(R.string.Pairing), m.pairingButton.getText().toString());
        assertEquals(R.drawable.pairing_bt_bg_selector, res(m.pairingButton.getBackground()));

        idle(10000); // the scan stops after 10 s and the unpaired clocks leave the list
        assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());
        assertEquals(0, m.devices.size());
        assertFalse(m.pairingButton.isEnabled());
        idle(1000); // and starts again 1 s later
        assertTrue(shadowOf(bt).getLeScanCallbacks().contains(m.leScanCallback));
    }

    /**
     * Pairing stops the scan, disables the button and spins the icon. Exactly 500 ms later each
     * listed clock is sent to the next free slot in order, skipping slot 1, which is taken.
     */
    @Test
    public void pairingHandsEachListedClockToTheFirstFreeSlot500msLater() {
        store(1, "00:11:22:33:44:01", 0);
        MainActivity m = start();
        advertise("ZS250W-M", "00:11:22:33:44:A1");
        advertise("ZS251W-M", "00:11:22:33:44:A2");
        m.pairingButton.performClick();
        assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());
        assertFalse(m.pairingButton.isEnabled());
        assertEquals(View.VISIBLE, m.pairingIcon.getVisibility());
        idle(400);
        // Nothing is sent before 500 ms have passed.
        assertTrue(sent(M + "BLE_ORDER_CONNECT_2").isEmpty());
        idle(100);
        // Slot 1 is taken, so the first clock goes to slot 2 and the second to slot 3.
        assertEquals(Arrays.asList("00:11:22:33:44:A1"), sent(M + "BLE_ORDER_CONNECT_2"));
        assertEquals(Arrays.asList("00:11:22:33:44:A2"), sent(M + "BLE_ORDER_CONNECT_3"));
        assertTrue(sent(M + "BLE_ORDER_CONNECT_1").isEmpty());
        // With only one slot taken, nothing is disconnected.
        assertTrue(sent(M + "BLE_ORDER_DISCONNECT_ALL").isEmpty());
        float angle = m.pairingIcon.getRotation();
        idle(400);
        // After 400 ms, two 200 ms steps have turned the icon by 60 degrees.
        assertNotEquals(angle, m.pairingIcon.getRotation(), 0.1f);
    }

    /**
     * With three slots taken, pairing first disconnects all clocks and sends the new clock to slot
     * 4. It reconnects everything once, 300 s after the click.
     */
    @Test
    public void pairingWithThreeSlotsTakenDisconnectsAllAndReconnectsThem5MinutesLater() {
        for (int i = 1; i <= 3; i++) store(i, "00:11:22:33:44:0" + i, 0);
        MainActivity m = start();
        advertise("ZS252S-M", "00:11:22:33:44:A1");
        m.pairingButton.performClick();
        // The disconnect goes out on the click itself, before the 500 ms delay.
        assertEquals(1, sent(M + "BLE_ORDER_DISCONNECT_ALL").size());
        idle(500);
        assertEquals(Arrays.asList("00:11:22:33:44:A1"), sent(M + "BLE_ORDER_CONNECT_4"));
        idle(299000);
        // At 299.5 s nothing has been reconnected yet; by 300.5 s one order has gone out.
        assertTrue(sent(M + "BLE_ORDER_CONNECT_ALL").isEmpty());
        idle(1000);
        assertEquals(1, sent(M + "BLE_ORDER_CONNECT_ALL").size());
    }

    /**
     * With all five slots full, pairing frees the slot whose clock synced longest ago and gives it
     * to the new clock. Slots 2 and 4 are tied at five hours, so the lower slot 2 is the one
     * freed.
     */
    @Test
    public void fullSlotsForgetTheClockSyncedLongestAgoLowestSlotAmongEqual() {
        long now = System.currentTimeMillis();
        // Slots 2 and 4 last synced 5 h ago and the others 1 h ago.
        for (int i = 1; i <= 5; i++) store(i, "00:11:22:33:44:0" + i, now - (i == 2 || i == 4 ? 5 : 1) * 3600000L);
        MainActivity m = start();
        advertise("ZS253S-M", "00:11:22:33:44:A1");
        m.pairingButton.performClick();
        idle(500);
        assertNull(prefs.getString(ADDR + "_2", null));
        // The default -1 would show a removed key, so 0 means the sync time was written back as 0.
        assertEquals(0, prefs.getLong("BLEservice2.LAST_SYNC_TIME_DATE", -1));
        assertFalse(BleDeviceStore.prefs(app).contains("00:11:22:33:44:02"));
        assertTrue(BleDeviceStore.prefs(app).contains("00:11:22:33:44:04"));
        assertEquals("00:11:22:33:44:04", prefs.getString(ADDR + "_4", null));
        // Only the freed slot's service is stopped.
        assertEquals(1, sent(S + "2.STOP_SERVICE").size());
        assertTrue(sent(S + "4.STOP_SERVICE").isEmpty());
        assertEquals(Arrays.asList("00:11:22:33:44:A1"), sent(M + "BLE_ORDER_CONNECT_2"));
    }

    /**
     * findRankedIndex(n) returns the zero-based slot holding the n-th largest timeDiff, taking the
     * lowest slot among equal values.
     */
    @Test
    public void findRankedIndexGivesTheNthLargestAgeLowestIndexAmongEqual() {
        MainActivity m = start();
        m.timeDiff1 = 5; m.timeDiff2 = 9; m.timeDiff3 = 2; m.timeDiff4 = 9; m.timeDiff5 = 1;
        // With 5, 9, 2, 9, 1, the largest value 9 sits at slots 1 and 3, so the lower slot 1 is
        // returned.
        assertEquals(1, m.findRankedIndex(1));
        // Sorted descending the values are 9, 9, 5, 2, 1, so rank 3 is the 5 at slot 0.
        assertEquals(0, m.findRankedIndex(3));
        // Rank 5 is the smallest value, the 1 at slot 4.
        assertEquals(4, m.findRankedIndex(5));
        m.timeDiff1 = m.timeDiff2 = m.timeDiff3 = m.timeDiff4 = m.timeDiff5 = -100000; // none ever synced
        assertEquals(0, m.findRankedIndex(1));
        m.timeDiff5 = 1;
        // One value above the others, even a small one, ranks first.
        assertEquals(4, m.findRankedIndex(1));
    }

    /**
     * A finish broadcast from slot 2 counts the clock and stops that slot's service. A repeat of
     * the same broadcast does not add a second row. The row shows the name from the extra with the
     * success text, and the slot is told to connect again exactly 60 s later.
     */
    @Test
    public void syncFinishListsTheClockOnceCountsItStopsTheSlotAndReconnectsIt60sLater() {
        store(2, "00:11:22:33:44:02", System.currentTimeMillis());
        MainActivity m = start();
        // The action and the name extra both carry the slot number, as slot 2's service would send
        // them.
        Intent done = new Intent(S + "2.ACTION_SYNC_FINISH").setPackage(app.getPackageName())
                .putExtra("CONN_DEVICE_ADDRESS", "00:11:22:33:44:02").putExtra("BLEservice2.CONN_DEVICE_NAME", "ZS251S-M");
        app.sendBroadcast(done);
        idle(0);
        assertEquals(1, m.deviceCount);
        assertEquals(1, sent(S + "2.STOP_SERVICE").size());
        app.sendBroadcast(done);
        idle(0);
        // A second identical broadcast still leaves one row.
        assertEquals(1, m.devices.size());
        assertEquals("ZS251S-M", m.devices.get(0).name);
        assertEquals(app.getString(R.string.Clock_sync_succeeded), m.devices.get(0).syncState);
        idle(59000);
        // At 59 s nothing has been reconnected; at 60 s slot 2 is ordered to connect.
        assertTrue(sent(M + "BLE_ORDER_CONNECT_2").isEmpty());
        idle(1000);
        assertEquals("00:11:22:33:44:02", sent(M + "BLE_ORDER_CONNECT_2").get(0));
    }

    /**
     * A slot that has not finished 60 s after its connect order is cleared. Its address key and
     * bound record are removed, its service is stopped, the clock is listed as failed and the icon
     * is hidden. The scan resumes 12 s later.
     */
    @Test
    public void slotNotFinished60sAfterItsOrderIsClearedListedFailedAndScanResumes12sLater() {
        MainActivity m = start();
        advertise("ZS451S-M", "00:11:22:33:44:A1");
        m.pairingButton.performClick();
        idle(500);
        store(1, "00:11:22:33:44:A1", 0); // what the slot's service keeps on connecting
        // At 59.5 s after the click the slot is still kept, and by 60.5 s it has been cleared.
        idle(59000);
        assertEquals("00:11:22:33:44:A1", prefs.getString(ADDR + "_1", null));
        idle(1000);
        assertNull(prefs.getString(ADDR + "_1", null));
        assertFalse(BleDeviceStore.prefs(app).contains("00:11:22:33:44:A1"));
        assertEquals(1, sent(S + "1.STOP_SERVICE").size());
        assertEquals(1, m.devices.size());
        assertEquals(app.getString(R.string.Clock_Sync_Failed), m.devices.get(0).syncState);
        assertEquals(View.GONE, m.pairingIcon.getVisibility());
        // The scan has not restarted 11 s after the clear, and has restarted after 12 s.
        idle(11000);
        assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());
        idle(1000);
        assertTrue(shadowOf(bt).getLeScanCallbacks().contains(m.leScanCallback));
    }

    /**
     * Icons light for clocks synced within 24 hours or never synced, counted over the slots. Once
     * any clock is paired, the button shows the sync icon with no text.
     */
    @Test
    public void iconsLightForClocksSyncedWithin24HoursOrNeverAndPairingShowsSync() throws Exception {
        long now = System.currentTimeMillis();
        store(1, "00:11:22:33:44:01", now - 86400000L); // 24 h ago: not counted
        store(2, "00:11:22:33:44:02", now - 86400000L + 10000); // 10 s under 24 h
        store(4, "00:11:22:33:44:04", 0); // never synced
        MainActivity m = start();
        // The icons are set by the refresh thread, so it must run first.
        tick();
        // Slot 2 and slot 4 count, while slot 1, at exactly 24 h, does not.
        assertEquals(2, m.pairedCount);
        assertIcons(m, 2);
        assertEquals(R.drawable.icon_sync, res(m.pairingButton.getBackground()));
        assertEquals("", m.pairingButton.getText().toString());
    }

    /**
     * Forget-all clears every slot key and bound record, sends one disconnect-all and dims all
     * icons. They stay dim after the next refresh.
     */
    @Test
    public void forgetAllClearsSlotsAndRecordsDisconnectsAllAndDimsIcons() throws Exception {
        for (int i = 1; i <= 5; i++) store(i, "00:11:22:33:44:0" + i, System.currentTimeMillis());
        MainActivity m = start();
        tick();
        // Every slot synced just now, so all five icons are lit.
        assertIcons(m, 5);
        m.findViewById(R.id.forget_clear_bt).performClick();
        for (int i = 1; i <= 5; i++) assertNull(prefs.getString(ADDR + "_" + i, null));
        assertTrue(BleDeviceStore.prefs(app).getAll().isEmpty());
        assertEquals(1, sent(M + "BLE_ORDER_DISCONNECT_ALL").size());
        assertIcons(m, 0);
        // A later refresh does not light the icons again, which shows the cleared slots were read.
        tick();
        assertIcons(m, 0);
    }

    /**
     * The help button shows only under Japanese. Its dialog's positive button opens the manual
     * through ACTION_VIEW with an address.
     */
    @Test
    public void helpOnlyInJapaneseAndItsOpenShowsTheManual() {
        assertEquals(View.INVISIBLE, start().helpButton.getVisibility());
        // The qualifier change applies to screens created afterwards, so a new screen is started.
        RuntimeEnvironment.setQualifiers("ja");
        MainActivity m = start();
        assertEquals(View.VISIBLE, m.helpButton.getVisibility());
        m.helpButton.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.help_dialog_msg), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent manual = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertNotNull(manual.getData());
    }

    /**
     * Each start sets eight alarms at minute 53, every three hours from 02:53, repeating daily. A
     * second start replaces them rather than adding more. A fired alarm starts
     * ControlConnService2, unless ControlConnService2.started is already set.
     */
    @Test
    public void dailyAlarmsAt253Every3HoursAndMyReceiverStartsTheControlService() {
        start();
        start(); // each start cancels the eight before setting them
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = am.getScheduledAlarms();
        TreeSet<Integer> hours = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.triggerAtTime);
            assertEquals(53, c.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
            hours.add(c.get(Calendar.HOUR_OF_DAY));
        }
        assertEquals(8, alarms.size());
        // The hours run 2, 5, 8 and so on up to 23, each three hours after the last.
        assertEquals(new TreeSet<>(Arrays.asList(2, 5, 8, 11, 14, 17, 20, 23)), hours);

        shadowOf(app).clearStartedServices();
        // Firing an alarm delivers its broadcast, which starts the control service.
        am.fireAlarm(alarms.get(0));
        idle(0);
        assertEquals(ControlConnService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Repeating alarms stay scheduled after firing, so there are still eight.
        assertEquals(8, am.getScheduledAlarms().size());
        ControlConnService2.started = true;
        // With ControlConnService2.started set, the same kind of alarm starts nothing.
        am.fireAlarm(am.getScheduledAlarms().get(0));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
