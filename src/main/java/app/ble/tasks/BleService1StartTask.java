package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;

import java.util.ArrayList;

/**
 * Sends the packet built from 49 and slot 0x01 through BLEservice1, passing false.
 */
public class BleService1StartTask implements Runnable
{

    private final BLEservice1 service;

    public BleService1StartTask(BLEservice1 service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        int slot = 0x01;
        ArrayList<Integer> packet = service.buildTimeSyncPacket(49, slot);
        service.sendPacket(BLEservice1.TAG, packet, false);
    }
}
