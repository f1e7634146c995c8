package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.UUID;

/**
 * getUuid and getText look values up by integer key; callers pass 17, 18, 19, 32, 33 and 34.
 */
public interface GattOperations {

   String getLogTag();

   UUID getUuid(final int key);

   String getText(final int key, final BluetoothGatt gatt);

   void startAfterDiscovery();

   void handleCharacteristic(final ArrayList<Integer> data, final BluetoothGattCharacteristic characteristic, final String action, final BluetoothGatt gatt);
}
