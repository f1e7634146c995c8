/*
 * Loop that does nothing but sleep 10 s per pass while BackGroundService.isRunning(service)
 * returns true. It returns once that call gives false, and an interrupt is only printed.
 */
package service.keepalive;

import com.spark.reac.seikoclock_b01.wakeService.BackGroundService;

public class KeepAliveRunnable implements Runnable{

    public final BackGroundService service;

    public KeepAliveRunnable(BackGroundService service) {
        this.service = service;
    }

    @Override
    public void run() {

        while (BackGroundService.isRunning(service)) {

            try {
                Thread.sleep(10*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
