/*
 * A Runnable that calls disconnect on the given BaseConnService only if its connectionState is
 * still STATE_CONNECTING when it runs; in any other state it does nothing.
 */
package app.ble.conn;

import android.bluetooth.BluetoothProfile;

public class DisconnectTask3 implements Runnable
{
    private final BaseConnService service;

    public DisconnectTask3(BaseConnService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        if (service.connectionState == BluetoothProfile.STATE_CONNECTING)
        {
            service.disconnect();
        }
    }

}
