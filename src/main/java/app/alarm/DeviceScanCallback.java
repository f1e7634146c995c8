/*
 * Filters Bluetooth LE scan results down to the listed clock model names and adds new, unpaired
 * ones to the activity's shared device list. On first use, each matching result posts the
 * first-use hide task again. Once the list view holds five entries, results are ignored. Otherwise
 * each result that passes the filters schedules a ListRefreshRunnable on the UI thread, which
 * redraws the list and may re-enable pairing.
 */
package app.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;

public class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
    public final MainActivity mainActivity;

    public DeviceScanCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Becomes true when an entry already in the list has this result's address.
        boolean sameDevice = false;
        String deviceName = device.getName();
        // A result without an advertised name cannot be matched against a model and is dropped.
        if (deviceName == null) return;
        // only accept supported clock models
        if (!(deviceName.contains("ZS250S-M")
                || deviceName.contains("ZS250W-M")
                || deviceName.contains("ZS251S-M")
                || deviceName.contains("ZS251W-M")
                || deviceName.contains("ZS252S-M")
                || deviceName.contains("ZS252W-M")
                || deviceName.contains("ZS252B-M")
                || deviceName.contains("ZS450S-M")
                || deviceName.contains("ZS451S-M")
                || deviceName.contains("ZS253S-M")
                || deviceName.contains("ZS253W-M")
                || deviceName.contains("QHB201SM")
                || deviceName.contains("QHB201WM"))) {
            return;
        }
        // On first use, every matching advertisement posts the first-use hide again.
        if (mainActivity.firstUserApp) {
            mainActivity.hideFirstUseHandler.post(mainActivity.hideFirstUseRunnable);
        }
        // check if reached max device count
        if (mainActivity.deviceListView.getCount() < 5) {
            // With an empty list there is nothing to compare against, so the duplicate check is
            // skipped.
            if (mainActivity.devices.size() == 0) {
                BleDevice found = new BleDevice(device.getName(), device.getAddress(), "" + rssi);
                found.syncState = mainActivity.getString(R.string.Ready_for_pairing);
                // An address equal to any of the five stored addresses is marked paired and not
                // added, so already-paired clocks never enter the list. An unmatched address is
                // added in the Ready-for-pairing state.
                if (device.getAddress().equals(mainActivity.address1) ||
                        device.getAddress().equals(mainActivity.address2) ||
                        device.getAddress().equals(mainActivity.address3) ||
                        device.getAddress().equals(mainActivity.address4) ||
                        device.getAddress().equals(mainActivity.address5)) {
                    found.paired = true;
                } else {
                    found.paired = false;
                    mainActivity.devices.add(found);
                }
            } else {
                // The loop visits the whole list without breaking early, and any entry with an
                // equal, non-null address marks the result as already listed. For example, a list
                // holding two addresses and a result repeating the second sets sameDevice and adds
                // nothing.
                for (int j = 0; j < mainActivity.devices.size(); j++) {
                    String currentDeviceAddress = mainActivity.devices.get(j).address;
                    if (currentDeviceAddress != null) {
                        if (currentDeviceAddress.equals(device.getAddress())) {
                            sameDevice = true;
                        }
                    }
                }
                if (!sameDevice) {
                    BleDevice found = new BleDevice(device.getName(), device.getAddress(), "" + rssi);
                    found.syncState = mainActivity.getString(R.string.Ready_for_pairing);
                    if (device.getAddress().equals(mainActivity.address1) ||
                            device.getAddress().equals(mainActivity.address2) ||
                            device.getAddress().equals(mainActivity.address3) ||
                            device.getAddress().equals(mainActivity.address4) ||
                            device.getAddress().equals(mainActivity.address5)) {
                        found.paired = true;
                    } else {
                        found.paired = false;
                        mainActivity.devices.add(found);
                    }
                }
            }
            // The refresh is posted even when nothing was added. It goes through runOnUiThread
            // because it changes views.
            mainActivity.runOnUiThread(new ListRefreshRunnable(this));
        }
    }
}
