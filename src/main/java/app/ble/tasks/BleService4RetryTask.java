package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice4;

import java.util.ArrayList;

/**
 * Same request as the start task: packet from 49 and slot 0x04 via BLEservice4.
 */
public class BleService4RetryTask implements Runnable
{

    private final BLEservice4 service;

    public BleService4RetryTask(BLEservice4 service)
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
