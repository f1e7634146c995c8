/*
 * Drives the main screen of a Bluetooth LE clock-sync app. It shows the live date and time, scans
 * for clocks, hands each found device to the first free of five service slots, and paints five
 * status icons from pairedCount. Slot addresses and last-sync times live in shared preferences.
 * reloadDeviceAddresses reads them into fields, using timeDiff values that updateTimeDiffs
 * computes against referenceTime. Helper runnables, handlers and a receiver are built with this
 * activity and share its public fields. onCreate holds scanning back until the user notice is
 * accepted, and the location permission must be granted before any scan starts.
 */
package com.spark.reac.seikoclock_b01;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.alarm.AlarmController;
import app.alarm.BleDevice;
import app.alarm.ClearDevicesRunnable;
import app.alarm.ClockUpdateTask;
import app.alarm.ConnectAllRunnable;
import app.alarm.ConnectFlagResetTask;
import app.alarm.DeviceListAdapter;
import app.alarm.DeviceScanCallback;
import app.alarm.CancelClickListener;
import app.alarm.HideViewRunnable;
import app.alarm.LocalizedDateNames;
import app.alarm.LocationSettingsClickListener;
import app.alarm.SyncingStateHandler;
import app.alarm.ManualLinkClickListener;
import app.alarm.NoOpServiceConnection1;
import app.alarm.NoOpServiceConnection2;
import app.alarm.NoOpServiceConnection3;
import app.alarm.NoOpServiceConnection4;
import app.alarm.NoOpServiceConnection5;
import app.alarm.NoOpServiceConnection6;
import app.alarm.PairingAnimRunnable;
import app.alarm.ReconnectHandler;
import app.alarm.RescanRunnable;
import app.alarm.ResetSyncRunnable;
import app.alarm.ScanFinishRunnable;
import app.alarm.ServiceEventReceiver;
import app.alarm.StopScanRunnable;
import app.alarm.StopServiceHandler;
import app.alarm.SyncTimeRunnable;
import app.alarm.TimeSyncManager;
import app.alarm.WakeBean;
import app.seiko.log.LogUtil;
import app.store.BleDeviceStore;
import app.log.LogFormatter;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;
import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;
import com.spark.reac.seikoclock_b01.ble_service.ControlConnService2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Handles clicks for the pairing, help and forget-all buttons itself; onClick tells them apart by
 * view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created once in onCreate and reused by showHelpDialog, so each help dialog overwrites the
     * message and buttons set by the previous one.
     */
    public AlertDialog.Builder dialogBuilder;
    /**
     * Read in onCreate with a default of true; after the first launch the stored flag is written
     * as false.
     */
    public boolean                        firstUserApp;
    public DeviceListAdapter              deviceAdapter;
    /**
     * Backs deviceAdapter: onDeviceConnected appends entries and connectDevice reads one by index,
     * so an index must come from the list as it stands at call time.
     */
    public ArrayList<BleDevice>           devices = new ArrayList<BleDevice>();
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set true when onResume launches the enable-Bluetooth request and cleared in onPause; while
     * it is true, onResume skips its Bluetooth checks.
     */
    public boolean bluetoothPromptShown;
    public ImageView                      pairingIcon,  pairingState1, pairingState2,
            pairingState3, pairingState4, pairingState5; // 配对动画图标和五个时钟的配对状态图标
    public TextView                 firstUseText, dateText, timeText, amPmText;
    public Button pairingButton;
    public ListView deviceListView;
    public ImageButton helpButton;
    /**
     * Recomputed from zero by reloadDeviceAddresses, so it stays within 0 to 5; the icon switches
     * light that many icons starting from the first, not the icons of particular slots.
     */
    public int     pairedCount = 0; // 一天内同步过的已配对时钟个数
    /**
     * Loaded from preferences by reloadDeviceAddresses; null means the slot holds no clock. Slot N
     * pairs with BLEserviceN and with the preference key ending DEVICE_ADDRESS_N.
     */
    public String address1 = null, // 已配对设备地址
            address2 = null,
            address3 = null,
            address4 = null,
            address5 = null;
    /**
     * Runs clearDevicesRunnable 10 s after the most recent onDeviceConnected; onDestroy removes
     * it.
     */
    public Handler clearDevicesHandler = new Handler();
    public Runnable               clearDevicesRunnable = new ClearDevicesRunnable(this);
    /**
     * Its pending messages are dropped when pairing starts with three or more occupied slots.
     */
    public Handler reconnectHandler = new ReconnectHandler(this);
    /**
     * Counts onDeviceSyncDone calls unless deviceCountFrozen is set; compared with pairedCount to
     * decide whether connect timeouts are cancelled.
     */
    public int                    deviceCount = 0;
    /**
     * Milliseconds from each slot's last sync to referenceTime, or -100000 when no sync time is
     * stored; written only by updateTimeDiffs and read by reloadDeviceAddresses and
     * findRankedIndex. Until updateTimeDiffs first runs they hold 0.
     */
    public long timeDiff1, timeDiff2, timeDiff3, timeDiff4, timeDiff5;
    /**
     * Per slot N: serviceNSynced is set by onDeviceConnected and cleared when connectDevice
     * assigns the slot; userServiceNEnabled follows whether an address is stored, but
     * connectDevice sets it as soon as it claims the slot; serviceNPending is cleared on
     * assignment. uiRunning keeps the refresh thread looping.
     */
    public boolean                service1Synced, userService1Enabled, service2Synced, userService2Enabled,
            service3Synced, userService3Enabled, service4Synced, userService4Enabled, service5Synced, userService5Enabled,
            service1Pending, service2Pending, service3Pending, service4Pending, service5Pending,
            uiRunning, deviceCountFrozen,
            addressPermGranted; // 用户已在地址权限说明对话框中同意
    /**
     * Opened in onCreate; holds the five addresses, the per-service last sync times, the
     * user-notice flag and the first-launch flag. Every method that reads it needs onCreate to
     * have run first.
     */
    public SharedPreferences prefs;
    /**
     * Set true by showSyncingState once at least one slot counts toward pairedCount.
     */
    public boolean                syncing;
    /**
     * Registered in onCreate with buildReceiverFilter. It can be unregistered early when the
     * address permission dialog is refused, which is why both unregister calls catch
     * IllegalArgumentException.
     */
    public BroadcastReceiver actionReceiver = new ServiceEventReceiver(this);
    public Handler clockUpdateHandler = new Handler();
    public Runnable               clockUpdateRunnable = new ClockUpdateTask(MainActivity.this);
    public Handler stopScanHandler = new Handler();
    /**
     * stopScanHandler and rescanHandler are cleared together before a scan is stopped or
     * abandoned, so no queued stop or rescan fires afterwards.
     */
    public Runnable stopScanRunnable = new StopScanRunnable(MainActivity.this);
    public Handler rescanHandler = new Handler();
    public Runnable               rescanRunnable = new RescanRunnable(MainActivity.this);
    public Handler hideFirstUseHandler = new Handler();
    public Runnable               hideFirstUseRunnable = new HideViewRunnable(MainActivity.this);

    /**
     * resetSyncRunnable is posted 100 ms after a sync that keeps deviceCount within pairedCount.
     */
    public Handler resetSyncHandler = new Handler();
    public Runnable               resetSyncRunnable = new ResetSyncRunnable(MainActivity.this);
    /**
     * Epoch milliseconds used as "now" for every age check: TimeSyncManager.referenceDate when
     * set, otherwise the current time. Refreshed only in onCreate and onResume.
     */
    public long referenceTime;
    public Handler pairingAnimHandler = new Handler();
    public Runnable               pairingAnimRunnable = new PairingAnimRunnable(MainActivity.this);
    /**
     * Reset to 1 whenever the pairing button is pressed.
     */
    public int                    pairingStep = 1;
    /**
     * Sent an empty message 0 after each resume and after each finished device sync.
     */
    public Handler iconHandler = new SyncingStateHandler(MainActivity.this);
    public Handler scanFinishHandler = new Handler();
    public Runnable               scanFinishRunnable = new ScanFinishRunnable(MainActivity.this);
    public Handler connectAllHandler = new Handler();
    /**
     * Posted 300000 ms (5 min) after a disconnect-all triggered from the pairing button.
     */
    public Runnable               connectAllRunnable = new ConnectAllRunnable(this);
    /**
     * Receives one message per connectDevice call, 60 s later, with what set to the slot number 1
     * to 5 and obj set to the device; the messages are removed when a sync completes within
     * pairedCount, and in onDestroy.
     */
    public Handler connectTimeoutHandler  = new StopServiceHandler(this);

    /**
     * Looked up in onResume; scanLeDevices shows or hides it, and it stays null until the first
     * onResume.
     */
    public View                           permissionRationale;

    /**
     * The same callback object is passed to startLeScan and stopLeScan, since stopping needs the
     * instance that started the scan.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new DeviceScanCallback(this);

    /**
     * Record which bindings succeeded so onDestroy unbinds only those; unbinding a connection that
     * is not bound throws IllegalArgumentException.
     */
    public boolean                   controlBound = false, service1Bound = false,
            service2Bound = false, service3Bound = false,
            service4Bound = false, service5Bound = false;
    /**
     * One connection per service; onDestroy pairs each with its bound flag.
     */
    public ServiceConnection controlConnection = new NoOpServiceConnection1(this),
            service1Connection = new NoOpServiceConnection2(this),
            service2Connection = new NoOpServiceConnection3(this),
            service3Connection = new NoOpServiceConnection4(this),
            service4Connection = new NoOpServiceConnection5(this),
            service5Connection = new NoOpServiceConnection6(this);
    public static boolean activityAlive; // onCreate 后为 true，onDestroy 后为 false

    /**
     * Builds a fresh filter with 26 actions: the connectivity change; the sync-finish,
     * forget-device and GATT-disconnected actions of BLEservice1 to 5; and this activity's five
     * bind and five unbind actions.
     */
    public IntentFilter buildReceiverFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_SYNC_FINISH");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.ACTION_SYNC_FINISH");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.ACTION_SYNC_FINISH");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_SYNC_FINISH");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.ACTION_SYNC_FINISH");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_FORGET_DEVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.ACTION_FORGET_DEVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.ACTION_FORGET_DEVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_FORGET_DEVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.ACTION_FORGET_DEVICE");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_1");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_2");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_3");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_4");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.BIND_SERVICE_5");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_1");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_2");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_3");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_4");
        filter.addAction("com.spark.reac.seikoclock_b01.MainActivity.UNBIND_SERVICE_5");

        return filter;
    }

    /**
     * 启动每100毫秒在UI线程执行一次刷新任务的后台线程
     */
    public void startUiThread() {
        // The flag is set before starting so the loop's first test passes; onDestroy clears it to
        // end the thread.
        uiRunning = true;
        uiThread = new UiRefreshThread();
        uiThread.start();
    }

    public UiRefreshThread uiThread;

    /**
     * Posts a new SyncTimeRunnable to the UI thread about every 100 ms for as long as uiRunning
     * stays true.
     */
    public class UiRefreshThread extends Thread {
        /**
         * Gives the runnable, which is handed this thread, a path back to the activity.
         */
        public final MainActivity mainActivity = MainActivity.this;

        @Override
        public void run() {
            while (uiRunning) {
                runOnUiThread(new SyncTimeRunnable(this));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tests the language of the app's resource configuration, not the country: ja_JP and ja give
     * true, en_JP gives false. onCreate uses it to show the help button.
     */
    public boolean isJapaneseLocale() {
        final String lang = getApplicationContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
        if (lang.equals("ja")) {
            return true;
        }
        return false;
    }

    /**
     * Shows help through the shared dialogBuilder; nothing is shown once the activity is
     * finishing. Cancel only dismisses, and Open is handled by ManualLinkClickListener.
     */
    public void showHelpDialog() {
        if (isFinishing()) {
            return;
        }
        Resources res = getResources();
        dialogBuilder.setMessage(res.getString(R.string.help_dialog_msg));
        dialogBuilder.setNegativeButton(res.getString(R.string.cancel), null);
        dialogBuilder.setPositiveButton(res.getString(R.string.open), new ManualLinkClickListener(MainActivity.this));
        dialogBuilder.show();
    }

    /**
     * 重新读取地址，并按 pairedCount 刷新配对状态图标
     */
    public void updatePairedIcons() {
        // Passing true keeps the current timeDiff values, so pairedCount reflects the last
        // updateTimeDiffs call; this call also repaints the icons through showSyncStatus.
        reloadDeviceAddresses(true);
        LogUtil.error(TAG, LogFormatter.newBuilder("address1:").append(address1)
                .append("  address2:").append(address2)
                .append("  address3:").append(address3)
                .append("  address4:").append(address4)
                .append("  address5:").append(address5)
                .toString());
        // All five icons go to unpaired first because the switch below only ever sets icons to
        // paired.
        pairingState1
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState2
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState3
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState4
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState5
                .setImageResource(R.drawable.clock_5_no_paired);

        // Cases fall through without break: pairedCount 3 enters case 3, then runs cases 2 and 1
        // and stops at break, lighting icons 1 to 3.
        switch (pairedCount) {
            case 5:
                pairingState5
                        .setImageResource(R.drawable.clock_5_paired);
            case 4:
                pairingState4
                        .setImageResource(R.drawable.clock_5_paired);
            case 3:
                pairingState3
                        .setImageResource(R.drawable.clock_5_paired);
            case 2:
                pairingState2
                        .setImageResource(R.drawable.clock_5_paired);
            case 1:
                pairingState1
                        .setImageResource(R.drawable.clock_5_paired);
                break;
            case 0:
                break;
        }
    }

    /**
     * 刷新配对状态图标；有已配对时钟时按钮显示同步图标，否则显示不可用的 Pairing 按钮
     */
    public void showSyncingState() {
        // Same reload as updatePairedIcons, keeping the current timeDiffs rather than recomputing
        // them.
        reloadDeviceAddresses(true);
        pairingState1
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState2
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState3
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState4
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState5
                .setImageResource(R.drawable.clock_5_no_paired);

        // Falls through like updatePairedIcons, so any count from 1 to 5 ends in case 1 and
        // switches the button to the sync icon; only 0 gives the Pairing styling.
        switch (pairedCount) {
            case 5:
                pairingState5
                        .setImageResource(R.drawable.clock_5_paired);
            case 4:
                pairingState4
                        .setImageResource(R.drawable.clock_5_paired);
            case 3:
                pairingState3
                        .setImageResource(R.drawable.clock_5_paired);
            case 2:
                pairingState2
                        .setImageResource(R.drawable.clock_5_paired);
            case 1:
                pairingState1
                        .setImageResource(R.drawable.clock_5_paired);
                LogUtil.error(TAG, "icon_sync");
                syncing = true;
                // The button is disabled in both outcomes; this method never enables it.
                pairingButton.setEnabled(false);
                pairingButton.setText("");
                pairingButton.setBackgroundResource(R.drawable.icon_sync);
                break;
            case 0:
                pairingButton.setText(R.string.Pairing);
                pairingButton.setEnabled(false);
                pairingButton.setBackgroundResource(R.drawable.pairing_bg_off);
                // Only this branch sets the text color.
                pairingButton.setTextColor(getResources().getColor(R.color.pairing_white_off));
                break;
        }
    }

    /**
     * 处理开启蓝牙、用户须知对话框和地址权限说明对话框的结果
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Request code 11 is the enable-Bluetooth request from onResume. 9208 is shared by
        // UserNoticeDailog and BLEAddressPermDailog, which are told apart by result codes 29853
        // and 7813.
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.error(TAG, "requestCode:" + requestCode + "   resultCode:" + resultCode);
        if (requestCode == 11 && resultCode == Activity.RESULT_CANCELED) {
            // Refusing to turn Bluetooth on leaves the screen through the back action.
            onBackPressed();
        } else if (requestCode == 9208 && resultCode == 29853) {
            // data must be non-null for this result code; a missing extra defaults to false, which
            // counts as refusal.
            boolean userNoticeAccepted = data.getBooleanExtra("UserNoticeDailog.RESULT_STATUS", false);
            // Storing the answer makes onCreate skip the notice on later launches; a refusal
            // stores false and finishes, so the notice appears again on the next launch.
            prefs.edit().putBoolean("com.spark.reac.seikoclock_b01.USER_NOTICE", userNoticeAccepted)
                    .apply();
            if (!userNoticeAccepted) {
                finish();
            } else {
                // Runs the same location and version checks as the accepted branch of onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!isLocationEnabled(this)) {
                        showGpsDialog(this);
                    }
                }

                MyApplication.instance.checkAndroidVersion();
                // The rescan runnable starts only after the notice is accepted. This matches
                // onCreate, which posts it only when the notice was already accepted.
                rescanHandler.post(rescanRunnable);
            }
        } else if (requestCode == 9208 && resultCode == 7813) {
            boolean addressPermAccepted = data.getBooleanExtra("BELAddressPermDailog.RESULT_STATUS", false);
            if (addressPermAccepted) {
                // With the flag set, scanLeDevices goes straight to the runtime permission request
                // instead of reopening the dialog.
                addressPermGranted = true;
                scanLeDevices(true);
            } else {
                try {
                    // Refusal stops all scanning work: the receiver is removed, queued rescans and
                    // scan stops are dropped, and any running scan is stopped.
                    unregisterReceiver(actionReceiver);
                } catch (IllegalArgumentException e) {
                    // 接收器已经注销过
                }
                rescanHandler.removeCallbacksAndMessages(null);
                stopScanHandler.removeCallbacksAndMessages(null);
                // Without the location permission this call returns at once.
                scanLeDevices(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the three buttons registered in onCreate.
        switch (v.getId()) {
            case R.id.forget_clear_bt:
                // Addresses are read before the keys are cleared so that each stored clock can be
                // unbound; empty slots pass null to BleDeviceStore.unbind.
                String mAddress1 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null);
                String mAddress2 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null);
                String mAddress3 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null);
                String mAddress4 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null);
                String mAddress5 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null);
                BleDeviceStore.unbind(mAddress1, MainActivity.this);
                BleDeviceStore.unbind(mAddress2, MainActivity.this);
                BleDeviceStore.unbind(mAddress3, MainActivity.this);
                BleDeviceStore.unbind(mAddress4, MainActivity.this);
                BleDeviceStore.unbind(mAddress5, MainActivity.this);
                // Clears all five address keys in one edit; the last-sync times stay stored.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null);
                editor.putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null);
                editor.putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null);
                editor.putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null);
                editor.putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null);
                editor.apply();
                Intent disconnectIntent = new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_DISCONNECT_ALL");
                // setPackage limits the broadcast to receivers in this app.
                disconnectIntent.setPackage(getPackageName());
                sendBroadcast(disconnectIntent);
                // Fields are reset directly instead of through reloadDeviceAddresses; with every
                // flag false, the next connectDevice starts at slot 1.
                pairedCount = 0;
                userService1Enabled = false;
                userService2Enabled = false;
                userService3Enabled = false;
                userService4Enabled = false;
                userService5Enabled = false;

                pairingState1
                        .setImageResource(R.drawable.clock_5_no_paired);
                pairingState2
                        .setImageResource(R.drawable.clock_5_no_paired);
                pairingState3
                        .setImageResource(R.drawable.clock_5_no_paired);
                pairingState4
                        .setImageResource(R.drawable.clock_5_no_paired);
                pairingState5
                        .setImageResource(R.drawable.clock_5_no_paired);
                break;
            case R.id.pairing_bt:
                // An enabled flag means an address is stored for that slot.
                int occupiedSlotCount = 0;
                // Counts slots 1 to 5 whose flag is set. For example, slots 1, 2 and 4 enabled
                // give 3, which triggers the disconnect below.
                if (userService1Enabled) {
                    occupiedSlotCount++;
                }

                if (userService2Enabled) {
                    occupiedSlotCount++;
                }

                if (userService3Enabled) {
                    occupiedSlotCount++;
                }

                if (userService4Enabled) {
                    occupiedSlotCount++;
                }

                if (userService5Enabled) {
                    occupiedSlotCount++;
                }

                // 已占用3个及以上位置时先断开所有连接
                if (occupiedSlotCount >= 3) {
                    // Pending connectAllRunnable posts are dropped first, so only one 300000 ms
                    // (5 min) timer runs after each disconnect-all.
                    connectAllHandler.removeCallbacksAndMessages(null);
                    Intent disconnectAllIntent =
                            new Intent("com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_DISCONNECT_ALL");
                    disconnectAllIntent.setPackage(getPackageName());
                    sendBroadcast(disconnectAllIntent);
                    connectAllHandler.postDelayed(connectAllRunnable, 300000);
                    // Queued reconnect messages are dropped so that none reconnects during the
                    // disconnect-all window.
                    reconnectHandler.removeCallbacksAndMessages(null);
                }

                // Resets the animation step and shows the pairing icon; the button stays disabled
                // with no text while pairing runs.
                pairingStep = 1;
                pairingButton.setEnabled(false);
                pairingButton.setText("");
                pairingIcon.setVisibility(View.VISIBLE);

                // 停止当前扫描，500毫秒后再执行扫描任务
                rescanHandler.removeCallbacksAndMessages(null);
                // Queued rescans and stops are cleared before stopping, so nothing restarts or
                // stops scanning inside the 500 ms gap before scanFinishRunnable.
                stopScanHandler.removeCallbacksAndMessages(null);
                scanLeDevices(false);
                scanFinishHandler.postDelayed(scanFinishRunnable, 500);
                LogUtil.verbose(TAG, LogFormatter.newBuilder("点击，myDevices：")
                        .append(devices.toString())
                        .toString());
                break;
            case R.id.help_ib:
                showHelpDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The control service is both started and bound; because it was started, it keeps running
        // after onDestroy unbinds it, until it is stopped.
        final Intent startControlServiceIntent = new Intent(this, ControlConnService2.class);
        startService(startControlServiceIntent);
        // Keeps bindService's result so that onDestroy unbinds only after a successful bind.
        controlBound = bindService(startControlServiceIntent, controlConnection, Context.BIND_AUTO_CREATE);
        // prefs must be set before anything below, or any callback, reads it.
        prefs = getSharedPreferences("com.spark.reac.seikoclock_b01.HomeActivity.SHARE_PRE_STR",
                Context.MODE_MULTI_PROCESS);
        boolean hasAccepted = prefs.getBoolean("com.spark.reac.seikoclock_b01.USER_NOTICE", false);
        // Without an accepted notice, the notice dialog opens with request 9208, and the location
        // check, version check and first rescan wait for onActivityResult; the view setup below
        // runs either way.
        if (!hasAccepted) {
            startActivityForResult(new Intent(this, UserNoticeDailog.class), 9208);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isLocationEnabled(this)) {
                    showGpsDialog(this);
                }
            }
            MyApplication.instance.checkAndroidVersion();
        }

        // Static, so it can be read by code that holds no reference to this instance.
        activityAlive = true;
        dialogBuilder = new AlertDialog.Builder(this);
        dateText = findViewById(R.id.date_tv);
        timeText = findViewById(R.id.time_tv);
        amPmText = findViewById(R.id.am_pm_tv);
        pairingButton = findViewById(R.id.pairing_bt);
        deviceListView = findViewById(R.id.listView);
        pairingIcon = findViewById(R.id.pairing_iv);
        firstUseText = findViewById(R.id.first_tv);
        pairingState1 = findViewById(R.id.pairing_state_1);
        pairingState2 = findViewById(R.id.pairing_state_2);
        pairingState3 = findViewById(R.id.pairing_state_3);
        pairingState4 = findViewById(R.id.pairing_state_4);
        pairingState5 = findViewById(R.id.pairing_state_5);
        helpButton = findViewById(R.id.help_ib);
        // All three clicks go to onClick, which branches on view id.
        pairingButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        findViewById(R.id.forget_clear_bt).setOnClickListener(this);

        // Help is shown only for the Japanese language; INVISIBLE keeps the button's space in the
        // layout.
        if (isJapaneseLocale()) {
            helpButton.setVisibility(View.VISIBLE);
        } else {
            helpButton.setVisibility(View.INVISIBLE);
        }

        Date refDate = TimeSyncManager.referenceDate;
        // Falls back to the current time when TimeSyncManager has no reference date.
        referenceTime = (refDate == null ? Calendar.getInstance().getTime() : refDate).getTime();
        // Runnables from the refresh thread run only after onCreate returns, because onCreate
        // occupies the UI thread, so the views and adapter set here are ready by then.
        startUiThread();
        deviceAdapter = new DeviceListAdapter(this, devices);
        deviceListView.setAdapter(deviceAdapter);
        if (hasAccepted) {
            rescanHandler.post(rescanRunnable);
        }
        // On API 33 and above the flagged form is used; RECEIVER_NOT_EXPORTED takes broadcasts
        // only from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, buildReceiverFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, buildReceiverFilter());
        }
        firstUserApp = prefs.getBoolean("com.spark.reac.seikoclock_b01.HomeActivity.FIRST_USER_APP", true);
        if (firstUserApp) {
            firstUseText.setVisibility(View.VISIBLE);
            // commit writes synchronously, so the flag is stored before onCreate goes on; the
            // first-use text therefore shows only on the first launch.
            prefs.edit().putBoolean("com.spark.reac.seikoclock_b01.HomeActivity.FIRST_USER_APP", false).commit();
        }

        // 先取消再重新设置8个闹钟：2:53 起每3小时一次
        AlarmController alarCtrl = new AlarmController(this, prefs, 8);
        // Existing alarms are cancelled before the eight are set, so each onCreate starts from the
        // same schedule.
        alarCtrl.cancelAllAlarms();
        for (int i = 0; i < 8; i++) {
            WakeBean alarm = new WakeBean();
            // Hours run 2 + 3i: i = 0 gives 2:53, i = 1 gives 5:53, and so on up to i = 7 at
            // 23:53.
            alarm.hour = 2 + i*3;
            alarm.minute = 53;
            alarm.sound = null;
            alarm.repeatDays = 127;
            alarm.stateOn = true;
            alarm.cycle = false;
            alarCtrl.scheduleAlarm(alarm, false);
        }
    }

    @Override
    public void onDestroy() {
        // Tears down in order: receiver, pending callbacks, scan, the refresh-thread flag, then
        // every bound service, before super.onDestroy.
        try {
            unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException e) {
            // 拒绝地址权限时接收器已注销
        }
        // These pending callbacks are removed so they do not run after the activity is destroyed.
        clockUpdateHandler.removeCallbacks(clockUpdateRunnable);
        scanFinishHandler.removeCallbacks(scanFinishRunnable);
        rescanHandler.removeCallbacksAndMessages(null);
        stopScanHandler.removeCallbacksAndMessages(null);
        connectTimeoutHandler.removeCallbacksAndMessages(null);
        resetSyncHandler.removeCallbacks(resetSyncRunnable);
        clearDevicesHandler.removeCallbacks(clearDevicesRunnable);
        // Stops a running scan; returns at once if the location permission was never granted.
        scanLeDevices(false);
        activityAlive = false;
        // Ends the 100 ms refresh thread started in onCreate.
        uiRunning = false;
        // Each unbind is guarded by its flag, and the flag is cleared afterwards, so a connection
        // is never unbound twice.
        if (controlBound) {
            unbindService(controlConnection);
            controlBound = false;
        }
        if (service1Bound) {
            unbindService(service1Connection);
            service1Bound = false;
        }

        if (service2Bound) {
            unbindService(service2Connection);
            service2Bound = false;
        }

        if (service3Bound) {
            unbindService(service3Connection);
            service3Bound = false;
        }

        if (service4Bound) {
            unbindService(service4Connection);
            service4Bound = false;
        }

        if (service5Bound) {
            unbindService(service5Connection);
            service5Bound = false;
        }
        super.onDestroy();
        LogUtil.error(TAG, "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on every pause, so the next onResume runs the Bluetooth checks again.
        bluetoothPromptShown = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // 34 is the request code used by scanLeDevices.
        if (requestCode == 34) {
            // An empty result array, as when the request is interrupted, changes nothing.
            if (grantResults.length <= 0) {
                return;
            }

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanLeDevices(true);
            } else {
                // A refusal shows the rationale view and drops queued rescans and stops, so
                // scanning does not retry on its own.
                permissionRationale.setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.scan_no_required_permission, Toast.LENGTH_SHORT).show();
                rescanHandler.removeCallbacksAndMessages(null);
                stopScanHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!bluetoothPromptShown) {
            // The rationale view is looked up here, so scanLeDevices can use it only after the
            // first resume.
            permissionRationale = findViewById(R.id.permission_rationale);
            // Without BLE hardware, a toast is shown and the activity finishes.
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }

            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // getAdapter returns null when the device has no Bluetooth.
            bluetoothAdapter = bluetoothManager.getAdapter();
            // Checks if Bluetooth is supported on the device.
            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            } else if (!bluetoothAdapter.isEnabled()) {
                // Asks the user to turn Bluetooth on; the answer arrives in onActivityResult with
                // request 11.
                bluetoothPromptShown = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 11);
            }
        }

        Date refDate = TimeSyncManager.referenceDate;
        // Refreshed on every resume so that day-long age checks measure from the moment the screen
        // came back.
        referenceTime = (refDate == null ? Calendar.getInstance().getTime() : refDate).getTime();
        iconHandler.sendEmptyMessage(0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 有定位权限时开始或停止BLE扫描，否则显示说明或申请权限
     *
     * @param enable
     */
    @SuppressLint("NewApi")
    public final void scanLeDevices(boolean enable) {
        // Without ACCESS_FINE_LOCATION, a start request takes one of three paths and then returns
        // without scanning: show the rationale view, request the permission with code 34, or open
        // BLEAddressPermDailog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Stopping a scan asks for nothing: no rationale, dialog or request.
            if (!enable) {
                return;
            }
            // Relies on permissionRationale having been set by onResume. The rationale view is
            // shown only while it is GONE; once it is visible, this branch falls through to the
            // request or the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && permissionRationale.getVisibility() == View.GONE) {
                permissionRationale.setVisibility(View.VISIBLE);
                return;
            }
            // The runtime request is made only after the user accepted BLEAddressPermDailog.
            // Otherwise that dialog is opened, and dailogShown keeps a second one from stacking on top.
            if (addressPermGranted) {
                requestPermissions(new
                        String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);
            } else {
                if (!BLEAddressPermDailog.dailogShown) {
                    startActivityForResult(new Intent(this, BLEAddressPermDailog.class), 9208);
                }
            }
            return;
        }

        // Null when called before the first onResume.
        if (permissionRationale != null) {
            permissionRationale.setVisibility(View.GONE);
        }
        LogUtil.info(TAG, "scanLeDevice:" + enable + "    扫描设备");
        if (enable) {
            // Scan results arrive in leScanCallback.
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Records one finished device sync, repaints from freshly read addresses, and decides whether
     * pending connect timeouts can be cancelled.
     */
    public void onDeviceSyncDone(boolean hadAddress, String address) {
        if (!deviceCountFrozen) {
            // While deviceCountFrozen is set, later syncs leave deviceCount unchanged.
            deviceCount++;
        }

        LogUtil.error(TAG, LogFormatter.newBuilder("paired_count:").append(pairedCount).toString());
        updatePairedIcons();
        LogUtil.error(TAG, LogFormatter.newBuilder("device_count:").append(deviceCount)
                .append("        paired_count:").append(pairedCount)
                .toString());

        // pairedCount was just refreshed by updatePairedIcons. The condition holds while
        // deviceCount has not passed it. With pairedCount 3, syncs 1 to 3 cancel the connect
        // timeouts and post resetSyncRunnable after 100 ms; a fourth sync does not.
        if (deviceCount <= pairedCount) {
            connectTimeoutHandler.removeCallbacksAndMessages(null);
            resetSyncHandler.postDelayed(resetSyncRunnable, 100);
        }

        // Sent on every call, whether or not the timeouts were cancelled.
        iconHandler.sendEmptyMessage(0);
    }

    /**
     * Called at the end of reloadDeviceAddresses; repaints the five icons from pairedCount with
     * the same fall-through switch as updatePairedIcons. The parameter shadows the field of the
     * same name.
     */
    public void showSyncStatus(long referenceTime) {
        long tDiff = 0;

        if (address1 != null) {
            long syncTime1 = prefs.getLong(
                    "BLEservice1.LAST_SYNC_TIME_DATE",
                    0);
            if (syncTime1 != 0) {
                tDiff = referenceTime - syncTime1;
            }
        }

        if (address2 != null) {
            long syncTime2 = prefs.getLong(
                    "BLEservice2.LAST_SYNC_TIME_DATE",
                    0);
            if (syncTime2 != 0) {
                tDiff = referenceTime - syncTime2;
            }
        }

        if (address3 != null) {
            long syncTime3 = prefs.getLong(
                    "BLEservice3.LAST_SYNC_TIME_DATE",
                    0);
            if (syncTime3 != 0) {
                tDiff = referenceTime - syncTime3;
            }
        }

        if (address4 != null) {
            long syncTime4 = prefs.getLong(
                    "BLEservice4.LAST_SYNC_TIME_DATE",
                    0);
            if (syncTime4 != 0) {
                tDiff = referenceTime - syncTime4;
            }
        }

        if (address5 != null) {
            long syncTime5 = prefs.getLong(
                    "BLEservice5.LAST_SYNC_TIME_DATE",
                    0);
            if (syncTime5 != 0) {
                tDiff = referenceTime - syncTime5;
            }
        }

        // Reset before the switch, which only sets icons to paired.
        pairingState1
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState2
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState3
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState4
                .setImageResource(R.drawable.clock_5_no_paired);
        pairingState5
                .setImageResource(R.drawable.clock_5_no_paired);

        switch (pairedCount) {
            case 5:
                pairingState5
                        .setImageResource(R.drawable.clock_5_paired);
            case 4:
                pairingState4
                        .setImageResource(R.drawable.clock_5_paired);
            case 3:
                pairingState3
                        .setImageResource(R.drawable.clock_5_paired);
            case 2:
                pairingState2
                        .setImageResource(R.drawable.clock_5_paired);
            case 1:
                pairingState1
                        .setImageResource(R.drawable.clock_5_paired);
                break;
            case 0:
                break;
        }
    }

    /**
     * 重新读取五个地址；一天内同步过的计入 pairedCount
     */
    public void reloadDeviceAddresses(boolean keepTimeDiffs) {
        // pairedCount restarts at zero and gains at most one per slot, so it ends in 0 to 5.
        pairedCount = 0;
        address1 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null);
        address2 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null);
        address3 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null);
        address4 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null);
        address5 = prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null);
        // With false, the timeDiffs are recomputed from referenceTime first; with true, the values
        // from the last updateTimeDiffs are used. Before any such call they are 0, which counts as
        // within a day.
        if (!keepTimeDiffs) {
            updateTimeDiffs(referenceTime);
        }
        if (address1 != null) {
            // A clock synced 23 h ago (82,800,000 ms) counts and one synced 25 h ago (90,000,000)
            // does not. A stored address that was never synced has timeDiff -100000, which also
            // counts.
            if (timeDiff1 < DateUtils.DAY_IN_MILLIS) {
                pairedCount++;
            }
            // Enabled means only that an address is stored: a clock last synced 25 h ago is
            // enabled but not counted.
            userService1Enabled = true;
        } else {
            userService1Enabled = false;
        }
        if (address2 != null) {
            if (timeDiff2 < DateUtils.DAY_IN_MILLIS) {
                pairedCount++;
            }
            userService2Enabled = true;
        } else {
            userService2Enabled = false;
        }
        if (address3 != null) {
            if (timeDiff3 < DateUtils.DAY_IN_MILLIS) {
                pairedCount++;
            }
            userService3Enabled = true;
        } else {
            userService3Enabled = false;
        }
        if (address4 != null) {
            if (timeDiff4 < DateUtils.DAY_IN_MILLIS) {
                pairedCount++;
            }
            userService4Enabled = true;
        } else {
            userService4Enabled = false;
        }
        if (address5 != null) {
            if (timeDiff5 < DateUtils.DAY_IN_MILLIS) {
                pairedCount++;
            }
            userService5Enabled = true;
        } else {
            userService5Enabled = false;
        }

        // Every reload ends by repainting the icons.
        showSyncStatus(referenceTime);
    }

    /**
     * 计算每个服务距上次同步的时间差，从未同步过时为 -100000
     */
    public void updateTimeDiffs(long referenceTime) {
        // Reads each service's last sync time, where 0 means none stored. Example: referenceTime
        // 90,000,000 and a stored time of 7,200,000 give 82,800,000 (23 h).
        long syncTime1 = prefs.getLong(
                "BLEservice1.LAST_SYNC_TIME_DATE",
                0);

        if (syncTime1 == 0) {
            // -100000 is below a day, so a stored but never-synced slot still counts, and in
            // findRankedIndex it ranks below any slot synced at or before referenceTime.
            timeDiff1 = -100000L;
        } else {
            timeDiff1 = referenceTime - syncTime1;
        }

        long syncTime2 = prefs.getLong(
                "BLEservice2.LAST_SYNC_TIME_DATE",
                0);
        if (syncTime2 == 0) {
            timeDiff2 = -100000L;
        } else {
            timeDiff2 = referenceTime - syncTime2;
        }
        long syncTime3 = prefs.getLong(
                "BLEservice3.LAST_SYNC_TIME_DATE",
                0);

        if (syncTime3 == 0) {
            timeDiff3 = -100000L;
        } else {
            timeDiff3 = referenceTime - syncTime3;
        }
        long syncTime4 = prefs.getLong(
                "BLEservice4.LAST_SYNC_TIME_DATE",
                0);

        if (syncTime4 == 0) {
            timeDiff4 = -100000L;
        } else {
            timeDiff4 = referenceTime - syncTime4;
        }
        long syncTime5 = prefs.getLong(
                "BLEservice5.LAST_SYNC_TIME_DATE",
                0);

        if (syncTime5 == 0) {
            timeDiff5 = -100000L;
        } else {
            timeDiff5 = referenceTime - syncTime5;
        }
    }

    /**
     * 把 devices 中的设备交给第一个空闲的服务去连接
     *
     * @param deviceIdx
     */
    public void connectDevice(int deviceIdx) {
        // deviceIdx must be a valid index into devices, or get throws. The timeDiffs are refreshed
        // so that eviction ranks current ages; the enabled flags are used as last set and are not
        // reloaded here.
        updateTimeDiffs(referenceTime);
        LogUtil.error(TAG, LogFormatter.newBuilder("userService1:").append(userService1Enabled)
                .append("  userService2:").append(userService2Enabled)
                .append("  userService3:").append(userService3Enabled)
                .append("  userService4:").append(userService4Enabled)
                .append("  userService5:").append(userService5Enabled)
                .toString());
        // With all five slots taken, the slot with the largest timeDiff is freed. Example: ages of
        // 5 h, 30 h, 2 h, -100000 and 10 h pick index 1, so slot 2 is cleared and then reused
        // below.
        if (userService1Enabled &&
                userService2Enabled &&
                userService3Enabled &&
                userService4Enabled &&
                userService5Enabled) {
            // 五个位置都已占用时，忘记 timeDiff 最大（最久未同步）的设备
            int oldestIdx = findRankedIndex(1);
            if (oldestIdx == 0) {
                // Freeing a slot: unbind the stored address, clear its key, tell the service to
                // stop, reset the sync time to 0 so the slot reads as never synced, and clear both
                // flags so that the assignment below picks this slot.
                BleDeviceStore.unbind(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null), this);
                prefs.edit()
                        .putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null).apply();
                sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.STOP_SERVICE").setPackage(getPackageName()));
                prefs.edit()
                        .putLong(
                                "BLEservice1.LAST_SYNC_TIME_DATE",
                                0).apply();
                service1Synced = false;
                userService1Enabled = false;
            } else if (oldestIdx == 1) {
                BleDeviceStore.unbind(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null), this);
                prefs.edit()
                        .putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null).apply();
                sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.STOP_SERVICE").setPackage(getPackageName()));
                prefs.edit()
                        .putLong(
                                "BLEservice2.LAST_SYNC_TIME_DATE",
                                0).apply();
                service2Synced = false;
                userService2Enabled = false;
            } else if (oldestIdx == 2) {
                BleDeviceStore.unbind(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null), this);
                prefs.edit()
                        .putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null).apply();
                sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.STOP_SERVICE").setPackage(getPackageName()));
                prefs.edit()
                        .putLong(
                                "BLEservice3.LAST_SYNC_TIME_DATE",
                                0).apply();
                service3Synced = false;
                userService3Enabled = false;
            } else if (oldestIdx == 3) {
                BleDeviceStore.unbind(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null), this);
                prefs.edit()
                        .putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null).apply();
                sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.STOP_SERVICE").setPackage(getPackageName()));
                prefs.edit()
                        .putLong(
                                "BLEservice4.LAST_SYNC_TIME_DATE",
                                0).apply();
                service4Synced = false;
                userService4Enabled = false;
            } else if (oldestIdx == 4) {
                BleDeviceStore.unbind(prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null), this);
                prefs.edit()
                        .putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null).apply();
                sendBroadcast(new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.STOP_SERVICE").setPackage(getPackageName()));
                prefs.edit()
                        .putLong(
                                "BLEservice5.LAST_SYNC_TIME_DATE",
                                0).apply();
                service5Synced = false;
                userService5Enabled = false;
            }
        }

        // find a waiting connect service
        String address = devices.get(deviceIdx).address;
        // The message carries the device; what is set to the chosen slot before the message is
        // queued as a timeout.
        Message msg = new Message();
        msg.obj = devices.get(deviceIdx);
        // Slots are tried in order 1 to 5, and the first with its flag clear wins. Setting the
        // flag at once means a second call before any reload takes the next slot.
        if (!userService1Enabled) {
            service1Pending = false;
            service1Synced = false;
            userService1Enabled = true;
            // The address travels as an extra, and setPackage keeps the order inside this app.
            Intent connectIntent = new Intent(
                    "com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_1");
            connectIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS",
                    address);
            connectIntent.setPackage(getPackageName());
            sendBroadcast(connectIntent);
            BLEservice1.firstConnect = true;
            msg.what = 1;
        } else if (!userService2Enabled) {
            service2Pending = false;
            service2Synced = false;
            userService2Enabled = true;
            Intent connectIntent = new Intent(
                    "com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_2");
            connectIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS",
                    address);
            connectIntent.setPackage(getPackageName());
            sendBroadcast(connectIntent);
            BLEservice2.firstConnect = true;
            msg.what = 2;
        } else if (!userService3Enabled) {
            service3Pending = false;
            service3Synced = false;
            userService3Enabled = true;
            Intent connectIntent = new Intent(
                    "com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_3");
            connectIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS",
                    address);
            connectIntent.setPackage(getPackageName());
            sendBroadcast(connectIntent);
            BLEservice3.firstConnect = true;
            msg.what = 3;
        } else if (!userService4Enabled) {
            service4Pending = false;
            service4Synced = false;
            userService4Enabled = true;
            Intent connectIntent = new Intent(
                    "com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_4");
            connectIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS",
                    address);
            connectIntent.setPackage(getPackageName());
            sendBroadcast(connectIntent);
            BLEservice4.firstConnect = true;
            msg.what = 4;
        } else if (!userService5Enabled) {
            this.service5Pending = false;
            this.service5Synced = false;
            this.userService5Enabled = true;
            Intent connectIntent = new Intent(
                    "com.spark.reac.seikoclock_b01.MainActivity.BLE_ORDER_CONNECT_5");
            connectIntent.putExtra("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS",
                    address);
            connectIntent.setPackage(getPackageName());
            sendBroadcast(connectIntent);
            BLEservice5.firstConnect = true;
            msg.what = 5;
        }

        // A slot is always free by this point, since all five being taken means one was just
        // freed, so what is always 1 to 5. The message reaches connectTimeoutHandler after 60 s
        // unless onDeviceSyncDone removes it.
        connectTimeoutHandler.sendMessageDelayed(msg, 60000L);
    }

    /**
     * 返回五个 timeDiff 中第 n 大的值所在的下标
     *
     * @return
     */
    public int findRankedIndex(int n) {
        // Copies the five ages into positions 0 to 4; returned indices are 0-based, so index 0 is
        // slot 1.
        long[] arr = new long[]{timeDiff1, timeDiff2, timeDiff3, timeDiff4, timeDiff5};
        LogUtil.verbose(TAG, LogFormatter.newBuilder("timeDiff_1:").append(timeDiff1)
                .append("  timeDiff_2:").append(timeDiff2)
                .append("  timeDiff_3:").append(timeDiff3)
                .append("  timeDiff_4:").append(timeDiff4)
                .append("  timeDiff_5:").append(timeDiff5)
                .toString());

        long numberInPlace = 0;

        boolean following = true;
        int x = 0, greaterThanXCount = 0;
        // Tries each index in turn, counts how many other values are strictly greater, and stops
        // at the first index with exactly n - 1 of them. With n = 1, the first occurrence of the
        // maximum is returned. Ties can leave no match: for {10, 10, 5, 3, 1} and n = 2, no value
        // has exactly one larger value, so x passes the end and is set back to 4.
        while (following) {
            numberInPlace = arr[x];
            // count greater than numberInPlace
            for (int j = 0; j < arr.length; j++) {
                final long target_j = arr[j];
                if (j == x) {
                    continue;
                }
                if (target_j > numberInPlace)
                    greaterThanXCount++;
            }

            if (greaterThanXCount == n - 1) {
                following = false;
            } else { // numberInPlace is small
                x++;
                following = true;
                greaterThanXCount = 0;
            }
            if (x > arr.length - 1) {
                following = false;
                x--;// 恢复x到合法状态
            }
        }

        // Writes to standard output, not through LogUtil.
        System.out.println("第" + n + "大数字是:"
                + numberInPlace + ";位置在:" + x);
        return x;
    }

    /**
     * 记录同步结果并把设备加入列表
     *
     * @param syncResult
     * @param slot
     */
    public void onDeviceConnected(int slot, boolean syncResult, String name, String address) {
        // slot is the slot number 1 to 5. Other values mark no slot as synced, but the
        // device is still listed.
        switch (slot) {
            case 1:
                this.service1Synced = true;
                break;
            case 2:
                this.service2Synced = true;
                break;
            case 3:
                this.service3Synced = true;
                break;
            case 4:
                this.service4Synced = true;
                break;
            case 5:
                this.service5Synced = true;
                break;
        }

        // Each call appends a new list entry, so a repeated address appears more than once until
        // clearDevicesRunnable runs; rssi is left empty for connected entries.
        BleDevice device = new BleDevice();
        device.paired = true;
        // The sync result chooses between the succeeded and failed strings.
        if (syncResult) {
            device.syncState = getString(R.string.Clock_sync_succeeded);
        } else {
            device.syncState = getString(R.string.Clock_Sync_Failed);
        }
        device.name = name;
        device.address = address;
        device.rssi = "";
        devices.add(device);

        LogUtil.verbose(TAG, LogFormatter.newBuilder("已连接myDevices:")
                .append(devices.toString())
                .append("      i:")
                .append(slot)
                .toString());
        // Notifies after the add so the list shows the new entry.
        deviceAdapter.notifyDataSetChanged();
        // Removing before posting keeps a single pending clear, so it fires 10 s after the latest
        // connection.
        clearDevicesHandler.removeCallbacks(clearDevicesRunnable);
        clearDevicesHandler.postDelayed(clearDevicesRunnable, 10 * 1000);

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; ConnectFlagResetTask runs after 10 s with the same slot.
        new Handler().postDelayed(new ConnectFlagResetTask(this, slot), 10000);
    }

    /**
     * True when either the GPS or the network provider is enabled; with GPS off and network on, it
     * still returns true.
     */
    public final boolean isLocationEnabled(Context context) {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 使用GPS或网络定位
        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    /**
     * Asks the user to turn on location; nothing is shown once the activity is finishing. OK goes
     * to LocationSettingsClickListener and Cancel to CancelClickListener; the OK label is a
     * literal, not a string resource.
     */
    public void showGpsDialog(Activity act) {
        if (isFinishing()) {
            return;
        }
        Resources res = act.getResources();
        final String openGPS = res.getString(R.string.scan_dialog_open_gps);
        final String msg = res.getString(R.string.scan_dialog_msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(openGPS);
        builder.setMessage(msg).setPositiveButton("OK", new LocationSettingsClickListener(this, act))
                .setNegativeButton(res.getString(R.string.cancel), new CancelClickListener(this));
        builder.create().show();
    }

    /**
     * 显示日期、时间和上午/下午
     *
     * @param today
     */
    public void updateClock(Date today) {
        // For region JP the date reads month name, 月, day, 日, then the weekday; elsewhere it reads
        // weekday, comma, day, then month. With day of month 5, JP gives the month name followed
        // by 月5日 and the weekday.
        LocalizedDateNames ldn = new LocalizedDateNames(getResources());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        String appearDate;
        // This branch depends on region JP. Help-button visibility depends on language ja instead.
        if (getCountryCode().equals("JP")) {
            appearDate = ldn.getMonthName(calendar) +
                    "月" +
                    calendar.get(Calendar.DAY_OF_MONTH) +
                    "日" +
                    " " +
                    ldn.getWeekdayName(calendar);
        } else {
            appearDate = ldn.getWeekdayName(calendar) + "," +
                    " " +
                    calendar.get(Calendar.DAY_OF_MONTH) +
                    " " +
                    ldn.getMonthName(calendar);
        }
        dateText.setText(appearDate);

        // The pattern h:mm:ss is 12-hour with no leading zero on the hour: 14:07:09 shows as
        // 2:07:09, and the am/pm label goes in its own view.
        SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm:ss");
        timeText.setText(sdf2.format(today));
        amPmText.setText(ldn.getAmPm(calendar));
    }

    public String getCountryCode() {
        // Uses the JVM default locale, which can differ from the resource configuration read by
        // isJapaneseLocale.
        return Locale.getDefault().getCountry();
    }
}
