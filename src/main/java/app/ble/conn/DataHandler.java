/*
 * Two callbacks that handleCharacteristic calls in order with the same integer packet.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;

public interface DataHandler {

   void handlePacket(final ArrayList<Integer> data);

   void handlePacketWithGatt(final ArrayList<Integer> data, final BluetoothGatt gatt);
}
