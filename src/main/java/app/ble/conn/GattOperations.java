package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.UUID;

/**
 * getUuid and getText look values up by integer key; callers pass 17, 18, 19, 32 and 33.
 */
public interface GattOperations {

   String getLogTag();

   UUID getUuid(final int n);

   String getText(final int n, final BluetoothGatt bluetoothGatt);

   void startAfterDiscovery();

   void handleCharacteristic(final ArrayList<Integer> str, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final String s, final BluetoothGatt bluetoothGatt);
}
