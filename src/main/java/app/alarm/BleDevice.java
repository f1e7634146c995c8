/*
 * Holds one scanned device entry: name, address and rssi strings from the three-argument
 * constructor, plus a sync state and paired flag set later through the public fields. toString
 * lists all five for logs.
 */
package app.alarm;

import app.log.LogFormatter;

import java.io.Serializable;

public class BleDevice implements Serializable {
    public String name;
    public String address;
    public String rssi;
    public String syncState;
    /**
     * StopScanRunnable keeps entries with this flag set and removes the rest from the device list.
     */
    public boolean paired;

    public BleDevice() {
    }

    public BleDevice(String name, String address, String rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return LogFormatter.newBuilder("MyBleDevice{")
                .append("name='").append(name).append('\'')
                .append(", address='").append(address).append('\'')
                .append(", rssi=").append(rssi)
                .append(", syncState='").append(syncState).append('\'')
                .append(", paired=").append(paired)
                .append('}').toString();
    }
}
