package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;

import java.util.ArrayList;

/**
 * Sends the packet built from 49 and slot 0x04 through BLEservice4, passing false.
 */
public class BleService4StartTask implements Runnable
{

    private final BLEservice4 service;

    public BleService4StartTask(BLEservice4 service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        int slot = 0x04;
        ArrayList<Integer> packet = service.buildTimeSyncPacket(49, slot);
        service.sendPacket(BLEservice4.TAG, packet, false);
    }
}
