package app.ble.tasks;

import com.spark.reac.seikoclock_b01.ble_service.BLEservice5;

import java.util.ArrayList;

/**
 * Same request as the start task: packet from 49 and slot 0x05 via BLEservice5.
 */
public class BleService5RetryTask implements Runnable
{

    private final BLEservice5 service;

    public BleService5RetryTask(BLEservice5 service)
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
