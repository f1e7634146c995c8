/*
 * Starts or pauses the service's media player by clock time, in a loop that runs while
 * service.running stays true and wakes every 10 seconds. The time comes from
 * TimeSyncManager.referenceDate when that is set, and from the device clock otherwise.
 */
package app.ble.tasks;

import app.alarm.TimeSyncManager;

import com.spark.reac.seikoclock_b01.ble_service.ControlConnService2;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Polls every 10 seconds while the service reports running. It starts playback in the hours of
 * playHours and pauses it in the hours of pauseHours.
 */
public class MusicScheduler implements Runnable {

    public final ControlConnService2 service;

    public MusicScheduler(ControlConnService2 service) {
        this.service = service;
    }

    @Override
    public void run() {

        // service.running is read once per pass, so clearing it ends the loop only after the
        // current 10-second sleep.
        while (service.running) {

            Date date=null;
            if(TimeSyncManager.referenceDate!=null){
                date = TimeSyncManager.referenceDate;
            }else {
                // Fallback when no reference date has been set.
                date = Calendar.getInstance().getTime();
            }
            SimpleDateFormat sdfHH = new SimpleDateFormat("HH");
            SimpleDateFormat sdfmm = new SimpleDateFormat("mm");
            // HH and mm are zero-padded strings in the default time zone, so they compare directly
            // with the array entries and parse as ints.
            final String hh = sdfHH.format(date);
            final String mm = sdfmm.format(date);
            final String[] playHours = {"02","05","08","11","14","17","20","23"};//定时段1
            final String[] pauseHours = {"03","06","09","12","15","18","21","24","00"};//定时段2
            // Example: at 14:50, "14" is a play hour and 50 >= 45, so a stopped player is started.
            // At 14:30 nothing happens.
            if(Arrays.asList(playHours).contains(hh) && Integer.parseInt(mm) >= 45){
                // The player may be null, so it is checked first. isPlaying keeps start from being
                // called on a player that is already running.
                if(service.mediaPlayer !=null && !service.mediaPlayer.isPlaying()){
                    service.mediaPlayer.start();
                }
            }
            // Example: at 15:20, "15" is a pause hour and 20 > 15, so a playing player is paused.
            // At 15:10 the player is left as is.
            if(Arrays.asList(pauseHours).contains(hh) && Integer.parseInt(mm) > 15){
                if(service.mediaPlayer !=null && service.mediaPlayer.isPlaying()){
                    service.mediaPlayer.pause();
                }
            }

            try {
                Thread.sleep(10000);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
