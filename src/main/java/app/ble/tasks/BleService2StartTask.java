package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;

import java.util.ArrayList;

/**
 * Sends the packet built from 49 and slot 0x02 through BLEservice2, passing false.
 */
public class BleService2StartTask implements Runnable
{

    private final BLEservice2 service;

    public BleService2StartTask(BLEservice2 service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        int slot = 0x02;
        ArrayList<Integer> packet = service.buildTimeSyncPacket(49, slot);
        service.sendPacket(BLEservice2.TAG, packet, false);
    }
}
