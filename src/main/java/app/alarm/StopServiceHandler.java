/*
 * Handler that tears down one device slot when a message arrives, with what picking slot 1 to 5
 * and obj carrying the BleDevice involved. Unless the slot is pending, it unbinds the stored
 * address, clears it from preferences, broadcasts the slot's stop order and resets the slot's
 * synced and enabled flags. It then resets the pairing controls, reports the slot to the activity,
 * refreshes the paired icons and schedules a rescan. A pending slot, or a what outside 1 to 5,
 * returns before any of this happens.
 */
package app.alarm;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.store.BleDeviceStore;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;

public class StopServiceHandler extends Handler {
    public final MainActivity mainActivity;

    public StopServiceHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        int slot = message.what;
        // For slots 1 to 5, obj must be a non-null BleDevice, because its name and address are
        // read near the end.
        final BleDevice activeDevice = (BleDevice) message.obj;
        Intent broadcastIntent;

        if(slot == 1){
            // A pending slot is left untouched: no unbind, preference change, broadcast or UI
            // reset takes place.
            if (mainActivity.service1Pending) return;

            // The address is read before the preference is cleared, because the unbind needs the
            // old value.
            String disconnectedFrom = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null);
            BleDeviceStore.unbind(disconnectedFrom, mainActivity);
            // Putting null removes the key, so later reads of DEVICE_ADDRESS_1 return their
            // default; apply writes the change asynchronously.
            mainActivity.prefs.edit().putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_1", null).apply();
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice1.STOP_SERVICE");
            mainActivity.sendBroadcast(broadcastIntent);
            mainActivity.service1Synced = false;
            mainActivity.userService1Enabled = false;
        }
        else if(slot == 2){
            if (mainActivity.service2Pending) return;
            // Slots 2 to 5 repeat the slot 1 steps, each with its own pending flag, address key,
            // stop action and flags.
            String disconnectedFrom = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null);
            BleDeviceStore.unbind(disconnectedFrom, mainActivity);
            mainActivity.prefs.edit().putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_2", null).apply();
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice2.STOP_SERVICE");
            mainActivity.sendBroadcast(broadcastIntent);
            mainActivity.service2Synced = false;
            mainActivity.userService2Enabled = false;
        }
        else if(slot == 3){
            if (mainActivity.service3Pending) return;
            String disconnectedFrom = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null);
            BleDeviceStore.unbind(disconnectedFrom, mainActivity);
            mainActivity.prefs.edit().putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_3", null).apply();
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice3.STOP_SERVICE");
            mainActivity.sendBroadcast(broadcastIntent);
            mainActivity.service3Synced = false;
            mainActivity.userService3Enabled = false;
        }
        else if(slot == 4){
            if (mainActivity.service4Pending) return;
            String disconnectedFrom = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null);
            BleDeviceStore.unbind(disconnectedFrom, mainActivity);
            mainActivity.prefs.edit().putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_4", null).apply();
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice4.STOP_SERVICE");
            mainActivity.sendBroadcast(broadcastIntent);
            mainActivity.service4Synced = false;
            mainActivity.userService4Enabled = false;
        }
        else if(slot == 5){
            if (mainActivity.service5Pending) return;
            String disconnectedFrom = mainActivity.prefs.getString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null);
            BleDeviceStore.unbind(disconnectedFrom, mainActivity);
            mainActivity.prefs.edit().putString("com.spark.reac.seikoclock_b01.HomeActivity.DEVICE_ADDRESS_5", null).apply();
            broadcastIntent = new Intent("com.spark.reac.seikoclock_b01.ble_service.BLEservice5.STOP_SERVICE");
            mainActivity.sendBroadcast(broadcastIntent);
            mainActivity.service5Synced = false;
            mainActivity.userService5Enabled = false;
        }
        else {
            // Any other slot value leaves every flag, preference and view unchanged.
            return;
        }

        // Syncing is cleared for every stopped slot, whatever state the other slots are in.
        mainActivity.syncing = false;
        mainActivity.pairingButton.setText(R.string.Pairing);
        // After a stop, the pairing button is left disabled with the off styling. The pairing
        // animation is cancelled below.
        mainActivity.pairingButton.setEnabled(false);
        mainActivity.pairingButton.setBackgroundResource(R.drawable.pairing_bg_off);
        mainActivity.pairingButton.setTextColor(mainActivity.getResources().getColor(R.color.pairing_white_off));
        mainActivity.pairingAnimHandler.removeCallbacks(mainActivity.pairingAnimRunnable);
        mainActivity.pairingIcon.setVisibility(View.GONE);

        // activeDevice is first dereferenced here, so a null obj would fail only after the slot's
        // teardown and button reset have already happened.
        mainActivity.onDeviceConnected(slot, false, activeDevice.name, activeDevice.address);

        mainActivity.updatePairedIcons();
        // The rescan runnable is scheduled to run again 12 seconds (12000 ms) after the stop.
        mainActivity.rescanHandler.postDelayed(
                mainActivity.rescanRunnable, 12000L);
    }
}
