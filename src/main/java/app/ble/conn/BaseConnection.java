/*
 * Sends byte packets to the device over one GATT characteristic and builds the packets it sends,
 * including a time-sync packet aligned to the start of a second. Both send methods look up the
 * service and the write characteristic by UUID keys 32 and 33, write once with retries, then can
 * arm a ResendTask on the shared handler. That task sends again with resend on, so each successful
 * write arms the next one until cancelPendingResend removes it. The resendTask field is the state
 * shared between senders, the handler and cancelPendingResend. Received packets go through
 * handleCharacteristic to the two DataHandler callbacks.
 */
package app.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import app.alarm.TimeSyncManager;
import app.seiko.log.LogUtil;
import app.log.LogFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseConnection extends BaseConnService implements DataHandler {

    public static final String TAG = "J";

    /**
     * Monitor that cancelPendingResend notifies; any thread waiting on it is woken on every
     * cancel, including the one made before each new resend is armed.
     */
    public final Object lock = new Object();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this object, and resend tasks run on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Holds the last armed ResendTask so that the next resend-enabled send or cancelPendingResend
     * can remove it from the handler.
     */
    public Runnable resendTask;

    public void cancelPendingResend() {
        if (resendTask != null) {
            handler.removeCallbacks(resendTask);
        }
        // The notify happens even when no task was armed.
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * Returns without writing when the GATT, the service or the characteristic is missing; only a
     * missing service also calls restartBluetooth.
     */
    public void sendPacket(final String tag, final ArrayList<Integer> data, final boolean resend) {
        int i = 0;
        if (this.getBluetoothGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        final BluetoothGattService service = this.getBluetoothGatt().getService((this.getUuid(32)));
        if (service == null) {
            LogUtil.error(tag, "SERVICE is null");
            this.restartBluetooth();
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.getUuid(33));
        if (characteristic == null) {
            LogUtil.error(tag, "SRS_Characteristic_WRITE is null");
            return;
        }
        // byteValue keeps only the low 8 bits of each Integer, e.g. 0x1A5 is sent as 0xA5 while
        // the log still shows 0x1a5.
        final int size = data.size();
        final byte[] byteArray = new byte[size];
        final StringBuffer sb = new StringBuffer();
        for (int j = 0; j < size; ++j) {
            byteArray[j] = data.get(j).byteValue();
            sb.append("0x" + Integer.toHexString(data.get(j)) + ",");
        }
        sb.append("(size:" + size + "),(" + this.describeHeader(data) + ")");
        characteristic.setValue(byteArray);
        boolean written = this.getBluetoothGatt().writeCharacteristic(characteristic);
        LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", written, tag);
        // Retry a failed write, giving up after the third attempt.
        while (!written) {
            if (++i == 3) {
                return;
            }
            this.pause(150);
            if (this.getBluetoothGatt() == null) {
                return;
            }
            written = this.getBluetoothGatt().writeCharacteristic(characteristic);
            LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", written, tag);
        }
        // Only a write that succeeded reaches this point.
        if (!resend) {
            return;
        }
        // Removing the previous task first means a new send replaces an armed resend rather than
        // adding a second one.
        cancelPendingResend();
        // The fixed 3000 ms is stored in the task, so every later resend in the chain uses it too.
        resendTask = new ResendTask(data, 3000, tag);
        handler.postDelayed(resendTask, 3000);
    }

    /**
     * Needs at least two elements; a null or one-element list gets the fixed size message, even
     * though only the first element is read. Header 65 and header 49 get labels, and any other
     * header gets unKnown.
     */
    public String describeHeader(final ArrayList<Integer> list) {
        if (list != null && list.size() >= 2) {
            final int header = list.get(0);
            String label = "unKnown";
            switch (header) {
                default: {
                    return label;
                }
                case 65: {
                    label = LogFormatter.concatStrings("SEND_DATA_REQUEST_HEADER   ", "unKnown");
                    break;
                }
                case 49: {
                    label = "SEND_RESET_TIME_HEADER";
                    break;
                }
            }
            return label;
        }
        return "size is 1 ! ";
    }

    /**
     * Blocks the calling thread; an interrupt ends the sleep early and its stack trace is printed.
     */
    public void pause(final int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Polls in 5 ms steps until the time read has a millisecond part under 20. The result is then
     * within 20 ms after a whole second. TimeSyncManager.referenceDate is re-read on each pass and
     * used when non-null; one that has not changed since the last pass is moved on by the time
     * slept, so one that is not refreshed reaches the next whole second too.
     */
    public Calendar getCalendar() {
        Date date;
        Calendar calendar = Calendar.getInstance();

        // Wait until the millisecond part is near the start of a second.
        boolean waiting = true;
        // Compared by reference, so the calendar is reset only when referenceDate points to a
        // different Date object than on the last pass.
        Date lastRead = null;
        while (waiting) {
            date = TimeSyncManager.referenceDate;
            if (date == null) {
                date = new Date();
            }
            if (date != lastRead) {
                calendar.setTime(lastRead = date);
            }
            if (calendar.get(Calendar.MILLISECOND) < 20) {
                waiting = false;
            } else {
                // Adds the measured sleep instead of a fixed 5 because the sleep can overrun. For
                // example, a start at .937 moves about 5 ms per pass and reaches .002 of the next
                // second after about 13 passes.
                long sleptFrom = System.currentTimeMillis();
                pause(5);
                calendar.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - sleptFrom));
            }

        }
        // Logs the chosen time as epoch milliseconds.
        Log.e(TAG, "同步时间：" + calendar.getTimeInMillis());
        return calendar;
    }


    /**
     * Same steps as sendPacket, except that the caller's interval sets the first resend delay and
     * travels in the ResendTask for every later one; an interval of 0 posts each resend right
     * after the successful write.
     */
    public void sendPacketWithDelay(final String tag, final ArrayList<Integer> data, final boolean resend, final int interval) {
        int i = 0;
        if (this.getBluetoothGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        final BluetoothGattService service = this.getBluetoothGatt().getService((this.getUuid(32)));
        if (service == null) {
            LogUtil.error(tag, "SERVICE is null");
            this.restartBluetooth();
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.getUuid(33));
        if (characteristic == null) {
            LogUtil.error(tag, "SRS_Characteristic_WRITE is null");
            return;
        }
        final int size = data.size();
        final byte[] byteArray = new byte[size];
        final StringBuffer sb = new StringBuffer();
        for (int j = 0; j < size; ++j) {
            byteArray[j] = data.get(j).byteValue();
            sb.append("0x" + Integer.toHexString(data.get(j)) + ",");
        }
        sb.append("(size:" + size + "),(" + this.describeHeader(data) + ")");
        characteristic.setValue(byteArray);
        boolean written = this.getBluetoothGatt().writeCharacteristic(characteristic);
        LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", written, tag);
        // Retry a failed write, giving up after the third attempt.
        while (!written) {
            if (++i == 3) {
                return;
            }
            this.pause(150);
            if (this.getBluetoothGatt() == null) {
                return;
            }
            written = this.getBluetoothGatt().writeCharacteristic(characteristic);
            LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", written, tag);
        }
        if (!resend) {
            return;
        }
        cancelPendingResend();
        resendTask = new ResendTask(data, interval, tag);
        handler.postDelayed(resendTask, interval);
    }

    /**
     * Passes the same list to handlePacket first and then to handlePacketWithGatt with the GATT
     * object.
     */
    @Override
    public void handleCharacteristic(final ArrayList<Integer> list, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final String action, final BluetoothGatt bluetoothGatt) {
        this.handlePacket(list);
        this.handlePacketWithGatt(list, bluetoothGatt);
    }

    /**
     * Layout: [header, second, minute, hour, day, month, year % 100, lastRssi]. Calendar.MONTH is
     * zero-based, so the third month is sent as 3. The year keeps only its last two digits, e.g.
     * 2031 becomes 31.
     */
    public ArrayList<Integer> buildSyncTimePacket(final int header, final int slot) {
        // Can block for almost a second while getCalendar waits for the whole-second boundary.
        final Calendar calendar = this.getCalendar();
        // The Date copy serves only the formatted log line; the packet fields come from the
        // calendar.
        final Date date = new Date();
        date.setTime(calendar.getTimeInMillis());
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
        LogUtil.error(this.getLogTag(), "sync time to device:" + simpleDateFormat.format(date) + "  ---" + "同步时间到设备中");
        // slot from 1 to 5 selects which prefs key stores the sync time. Any other value stores
        // nothing.
        if (slot == 1) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice1.LAST_SYNC_TIME_DATE");
        } else if (slot == 2) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice2.LAST_SYNC_TIME_DATE");
        } else if (slot == 3) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice3.LAST_SYNC_TIME_DATE");
        } else if (slot == 4) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice4.LAST_SYNC_TIME_DATE");
        } else if (slot == 5) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice5.LAST_SYNC_TIME_DATE");
        }
        // For example, 14:05:09 on 7 March 2031 with header 49 gives [49, 9, 5, 14, 7, 3, 31,
        // lastRssi].
        final ArrayList<Integer> packet = new ArrayList<>();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DATE);
        final int minute = calendar.get(Calendar.MINUTE);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int second = calendar.get(Calendar.SECOND);
        packet.add(header);
        packet.add(second);
        packet.add(minute);
        packet.add(hour);
        packet.add(day);
        packet.add(month + 1);
        packet.add(year % 100);
        // Every entry is cut to one byte when it is sent.
        packet.add(BaseConnService.lastRssi);
        return packet;
    }

    /**
     * Header followed by the values in order; with no values the list holds only the header.
     */
    public ArrayList<Integer> buildPacket(final int header, final int... values) {
        final ArrayList<Integer> list = new ArrayList<>();
        list.add(header);
        for (int length = values.length, i = 0; i < length; ++i) {
            list.add(values[i]);
        }
        return list;
    }

    /**
     * As an inner class, run calls the enclosing connection's sendPacketWithDelay, which cancels
     * this task and arms a new one. The resulting chain ends when all three writes fail, when the
     * GATT, service or characteristic is missing, or when cancelPendingResend runs.
     */
    class ResendTask implements Runnable {

        public ArrayList<Integer> list;
        public int resendDuration;

        public ResendTask(ArrayList<Integer> list, int duration, String tag) {
            this.list = list;
            resendDuration = duration;
        }

        @Override
        public void run() {
            // A null list sends nothing, so the chain stops.
            if (list != null) {
                // Resends are logged under the class TAG rather than the tag of the first send.
                sendPacketWithDelay(TAG, list, true, resendDuration);
            }

        }
    }
}
