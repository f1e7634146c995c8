/*
 * Backs the main screen's device list with MainActivity's devices list, which it holds by
 * reference rather than copying. Changes to that list show on the next redraw. Each row shows one
 * clock's name and its sync state text.
 */
package app.alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.spark.reac.seikoclock_b01.MainActivity;
import com.spark.reac.seikoclock_b01.R;

import java.util.ArrayList;

/**
 * The main screen's device list: a row for each clock with its name and sync state.
 */
public class DeviceListAdapter extends BaseAdapter {
    public final MainActivity mainActivity;
    public final ArrayList<BleDevice> devices;

    public DeviceListAdapter(MainActivity mainActivity, ArrayList<BleDevice> devices) {
        this.mainActivity = mainActivity;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot rather than the device when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one in, and inflates item_device only
        // otherwise. attachToRoot is false because the list attaches the row itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(mainActivity).inflate(R.layout.item_device, parent, false);
        BleDevice device = devices.get(position);
        ((TextView) row.findViewById(R.id.device_name_tv)).setText(device.name);
        ((TextView) row.findViewById(R.id.device_state_tv)).setText(device.syncState);
        return row;
    }
}
