package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice2;

import java.util.ArrayList;

/**
 * Same request as the start task: packet from 49 and slot 0x02 via BLEservice2.
 */
public class BleService2RetryTask implements Runnable
{

    private final BLEservice2 service;

    public BleService2RetryTask(BLEservice2 service)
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
