/*
 * Plain holder for one alarm's settings. AlarmController.scheduleAlarm reads its hour, minute,
 * repeatDays and stateOn.
 */
package app.alarm;

/**
 * One daily alarm: its time, sound, the days it repeats on (bit 0 Sunday ... bit 6 Saturday, so
 * 127 is every day) and whether it is on.
 */
public class WakeBean {
    public int hour;
    public int minute;
    public String sound;
    public int repeatDays;
    public boolean stateOn;
    public boolean cycle;
}
