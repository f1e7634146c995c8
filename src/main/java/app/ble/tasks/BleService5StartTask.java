package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;

import java.util.ArrayList;

/**
 * Sends the packet built from 49 and slot 0x05 through BLEservice5, passing false.
 */
public class BleService5StartTask implements Runnable
{
    private final BLEservice5 service;

    public BleService5StartTask(BLEservice5 service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        int slot = 0x05;
        ArrayList<Integer> packet = service.buildSyncTimePacket(49, slot);
        service.sendPacket(BLEservice5.TAG, packet, false);
    }
}
