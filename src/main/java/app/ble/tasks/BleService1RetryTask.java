package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice1;

import java.util.ArrayList;

/**
 * Same request as the start task: packet from 49 and slot 0x01 via BLEservice1.
 */
public class BleService1RetryTask implements Runnable
{
    private final BLEservice1 service;

    public BleService1RetryTask(BLEservice1 service)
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
