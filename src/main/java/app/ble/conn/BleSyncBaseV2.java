/*
 * Builds integer packets for a BLE peer and writes them as bytes to one characteristic of one GATT
 * service, both found through getUuid. The two send methods convert, write and retry the same way,
 * and with resend set they post a ResendTask on handler. That task calls sendPacketWithDelay
 * again, so the packet repeats until cancelPendingAndNotify removes it. buildTimeSyncPacket waits
 * in getCalendar for a time near a whole second, saves it for slots 1 to 5 and packs it with rssi.
 * Incoming characteristic data is passed to handlePacket and then handlePacketWithGatt.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import app.alarm.TimeSyncManager;
import app.log.LogFormatter;
import app.seiko.log.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class BleSyncBaseV2 extends BaseConnService3 implements DataHandler {
    public static final String TAG = "G";
    /**
     * Monitor notified by cancelPendingAndNotify; no code in this class waits on it.
     */
    public final Object lock = new Object();
    /**
     * Created without arguments, so it posts to the Looper of the constructing thread, where
     * resends and their retry sleeps then run.
     */
    public Handler handler = new Handler();
    /**
     * Last posted resend task, null until the first resending send; it is not reset when removed.
     */
    public Runnable pendingTask;

    /**
     * Removes the pending resend; a send with resend set calls this before it replaces
     * pendingTask, so at most one is pending. Threads waiting on lock are woken even when no
     * resend was pending.
     */
    public void cancelPendingAndNotify() {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
        synchronized (lock) {
            lock.notifyAll(); // wake up any thread waiting on the lock
        }

    }

    /**
     * Sends list once and, with resend true, every 3000 ms after; a missing connection, service or
     * characteristic ends it early, and only the missing service calls restartConnection.
     */
    public void sendPacket(String tag, ArrayList<Integer> list, boolean resend) {
        if (getBluetoothGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        BluetoothGattService SERVICE = getBluetoothGatt().getService(getUuid(32));
        if (SERVICE == null) {
            LogUtil.error(tag, "SERVICE is null");
            restartConnection();
            return;
        }

        BluetoothGattCharacteristic SRS_Characteristic_WRITE = SERVICE.getCharacteristic(getUuid(33));
        if (SRS_Characteristic_WRITE == null) {
            LogUtil.error(tag, "SRS_Characteristic_WRITE is null");
            return;
        }
        // Only the low 8 bits of each value survive the cast (0x1FF becomes 0xFF); the log prints
        // the untruncated int, so -1 shows as ffffffff.
        byte[] buffer = new byte[list.size()];
        StringBuffer logStr = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) list.get(i).intValue();
            logStr.append("0x").append(Integer.toHexString(list.get(i).intValue())).append(",");
        }
        logStr.append("(size:" + buffer.length + ")," + "(" + describeHeader(list) + ")");

        SRS_Characteristic_WRITE.setValue(buffer);
        boolean written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);

        LogFormatter.logInfo(logStr, new StringBuilder("send data:"), " successful?", written, tag);
        // At most three writes in all, 150 ms apart; after the third failure no resend is posted,
        // so a failing resend stops its own chain.
        int i = 0;
        while (!written) {
            i++;
            if (i == 3) {
                return;
            }
            sleepMillis(150);
            // Ble连接已经断开了..
            if (getBluetoothGatt() == null) {
                return;
            }
            written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);
            LogFormatter.logInfo(logStr, new StringBuilder("send data:"), " successful?", written, tag);
        }
        // A send without resend leaves any earlier pending resend in place.
        if (!resend) {
            return;
        }
        int delayMillis = 3000;
        // Removing the previous task before posting keeps a single chain; otherwise two would run
        // and double the sends.
        cancelPendingAndNotify();
        pendingTask = new ResendTask(list, delayMillis, tag);
        handler.postDelayed(pendingTask, delayMillis);
    }

    /**
     * Only for logging: null or one-element lists give "size is 1 ! ", 0x31 and 0x41 map to named
     * labels, and anything else is "unKnown".
     */
    public String describeHeader(ArrayList<Integer> list) {
        String describe = "size is 1 ! ";
        if (list == null || list.size() < 2) {
            return describe;
        }
        int header = list.get(0);
        describe = "unKnown";

        switch (header) {
            case 0x31:
                describe = "SEND_RESET_TIME_HEADER";
                break;
            case 0x41:
                describe = "SEND_DATA_REQUEST_HEADER   " + describe;
                break;

            default:
                break;
        }

        return describe;
    }

    /**
     * Runs on handler after delayMillis, resending list with resend true and the same delay, which
     * posts the next task; its log lines use TAG.
     */
    class ResendTask implements Runnable {
        public ArrayList<Integer> list;
        public int delayMillis;

        public ResendTask(ArrayList<Integer> list, int delayMillis, String tag) {
            this.list = list;
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            if (list != null) {
                sendPacketWithDelay(TAG, list, true, delayMillis);
            }
        }
    }

    /**
     * Interruption ends the sleep early and just prints the trace; the interrupt status stays
     * cleared.
     */
    public void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses TimeSyncManager.referenceDate, falling back to the current time, and sleeps 5 ms per
     * pass until the millisecond field drops below 20. Example: 990 ms into a second becomes 0 to
     * 19 ms into the next after about two passes. It may block the caller for nearly a second.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        boolean waiting = true;
        Date lastRead = null;
        // wait until the reference time is within the first 20 ms of a second; a reference date
        // that has not changed since the last pass is moved on by the time slept
        while (waiting) {
            Date refDate = TimeSyncManager.referenceDate;
            if (refDate == null) {
                refDate = new Date();
            }
            // Identity check: a different Date object restarts from that value, while an unchanged
            // one keeps the advanced calendar.
            if (refDate != lastRead) {
                calendar.setTime(lastRead = refDate);
            }
            int mils = calendar.get(Calendar.MILLISECOND);
            if (mils < 20) {
                waiting = false;
            } else {
                long sleptFrom = System.currentTimeMillis();
                sleepMillis(5);
                // Advances by the real elapsed time, so a longer sleep than 5 ms is still counted.
                calendar.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - sleptFrom));
            }
        }
        Log.e(TAG, "同步时间：" + calendar.getTimeInMillis());
        return calendar;
    }

    /**
     * Shares sendPacket's write, retry and resend logic but takes the resend interval from the
     * caller.
     */
    public void sendPacketWithDelay(String tag, ArrayList<Integer> list, boolean resend, int delayMillis) {
        if (getBluetoothGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        BluetoothGattService SERVICE = getBluetoothGatt().getService(getUuid(32));
        if (SERVICE == null) {
            LogUtil.error(tag, "SERVICE is null");
            restartConnection();
            return;
        }

        BluetoothGattCharacteristic SRS_Characteristic_WRITE = SERVICE.getCharacteristic(getUuid(33));
        if (SRS_Characteristic_WRITE == null) {
            LogUtil.error(tag, "SRS_Characteristic_WRITE is null");
            return;
        }
        byte[] buffer = new byte[list.size()];
        StringBuffer logStr = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) list.get(i).intValue();
            logStr.append("0x").append(Integer.toHexString(list.get(i).intValue())).append(",");
        }
        logStr.append("(size:" + buffer.length + ")," + "(" + describeHeader(list) + ")");

        SRS_Characteristic_WRITE.setValue(buffer);
        boolean written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);

        LogFormatter.logInfo(logStr, new StringBuilder("send data:"), " successful?", written, tag);
        int i = 0;
        while (!written) {
            i++;
            if (i == 3) {
                return;
            }
            sleepMillis(150);
            if (getBluetoothGatt() == null) {
                return;
            }
            written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);
            LogFormatter.logInfo(logStr, new StringBuilder("send data:"), " successful?", written, tag);
        }
        if (!resend) {
            return;
        }
        cancelPendingAndNotify();
        pendingTask = new ResendTask(list, delayMillis, tag);
        handler.postDelayed(pendingTask, delayMillis);
    }

    /**
     * Data goes first to handlePacket, then to handlePacketWithGatt with the GATT object.
     */
    @Override
    public void handleCharacteristic(ArrayList<Integer> data, BluetoothGattCharacteristic bluetoothGattCharacteristic,
                                     final String action, BluetoothGatt gatt) {
        handlePacket(data);
        handlePacketWithGatt(data, gatt);
    }

    public ArrayList<Integer> buildTimeSyncPacket(int header, int slot) {
        Calendar cal = getCalendar();
        Date rightNow = new Date();
        rightNow.setTime(cal.getTimeInMillis());

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
        LogUtil.error(getLogTag(), "sync time to device:" + simpleDate.format(rightNow) + "  ---同步时间到设备中");

        // Only slots 1 to 5 record the sync time, each under its own preferences key.
        // Any other value sends the packet without recording it.
        if (slot == 1) {
            LogFormatter.saveTimeMillis(cal, prefs.edit(), "BLEservice1.LAST_SYNC_TIME_DATE");
        } else if (slot == 2) {
            LogFormatter.saveTimeMillis(cal, prefs.edit(), "BLEservice2.LAST_SYNC_TIME_DATE");
        } else if (slot == 3) {
            LogFormatter.saveTimeMillis(cal, prefs.edit(), "BLEservice3.LAST_SYNC_TIME_DATE");
        } else if (slot == 4) {
            LogFormatter.saveTimeMillis(cal, prefs.edit(), "BLEservice4.LAST_SYNC_TIME_DATE");
        } else if (slot == 5) {
            LogFormatter.saveTimeMillis(cal, prefs.edit(), "BLEservice5.LAST_SYNC_TIME_DATE");
        }

        ArrayList<Integer> packet = new ArrayList<Integer>();
        int year = cal.get(Calendar.YEAR);
        int year2 = year % 100;
        int month = cal.get(Calendar.MONTH);
        // Calendar.MONTH starts at 0; the increment sends the first month as 1.
        month++;
        int day = cal.get(Calendar.DATE);
        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int second = cal.get(Calendar.SECOND);
        // Order: header, second, minute, hour (0 to 23), day, month, two-digit year, rssi; when
        // sent, each keeps its low 8 bits, so an rssi of -60 goes out as 0xC4.
        packet.add(header);
        packet.add(second);
        packet.add(minute);
        packet.add(hour);
        packet.add(day);
        packet.add(month);
        packet.add(year2);
        packet.add(rssi);
        return packet;
    }

    /**
     * packetType first, then args in order; with no args only the type is in the list.
     */
    public ArrayList<Integer> buildPacket(int packetType, int... args) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(packetType);
        for (int i : args) {
            list.add(i);
        }
        return list;
    }
}
