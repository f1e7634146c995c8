package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice3;

import java.util.ArrayList;

/**
 * Same request as the start task: packet from 49 and slot 0x03 via BLEservice3.
 */
public class BleService3RetryTask implements Runnable
{

    private final BLEservice3 service;

    public BleService3RetryTask(BLEservice3 service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        int slot = 0x03;
        ArrayList<Integer> packet = service.buildTimeSyncPacket(49, slot);
        service.sendPacket(BLEservice3.TAG, packet, false);
    }
}
