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

/**
 * Base for a device connection: writes packets to characteristic getUuid(33) in service
 * getUuid(32) and passes incoming packets to the DataHandler methods.
 */
public abstract class BaseConnection extends BaseConnService implements DataHandler {

    public static final String TAG = "J";

    public final Object lock = new Object();
    public Handler handler = new Handler();
    public Runnable resendTask;

    /**
     * Only the task currently held in resendTask is removed. Every thread waiting on lock is then
     * woken, even if nothing was pending.
     */
    public void cancelPendingResend() {
        if (resendTask != null) {
            handler.removeCallbacks(resendTask);
        }
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * Writes up to three times, 150 ms apart. When resend is true and a write succeeds, a
     * ResendTask is posted for 3000 ms later. It then keeps resending every 3000 ms until
     * cancelled or a send fails.
     */
    public void sendPacket(final String str, final ArrayList<Integer> arrayList, final boolean resend) {
        int i = 0;
        if (this.getBluetoothGatt() == null) {
            LogUtil.error(str, "mBluetoothGatt is null");
            return;
        }
        final BluetoothGattService service = this.getBluetoothGatt().getService((this.getUuid(32)));
        if (service == null) {
            LogUtil.error(str, "SERVICE is null");
            // A missing service restarts Bluetooth, unlike the other early returns.
            this.restartBluetooth();
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.getUuid(33));
        if (characteristic == null) {
            LogUtil.error(str, "SRS_Characteristic_WRITE is null");
            return;
        }
        final int size = arrayList.size();
        final byte[] byteArray = new byte[size];
        final StringBuffer sb = new StringBuffer();
        for (int j = 0; j < size; ++j) {
            // Only the low 8 bits are kept, so 0x1C8 and 200 both go out as 0xC8.
            byteArray[j] = arrayList.get(j).byteValue();
            sb.append("0x" + Integer.toHexString(arrayList.get(j)) + ",");
        }
        sb.append("(size:" + size + "),(" + this.describeHeader(arrayList) + ")");
        characteristic.setValue(byteArray);
        boolean b = this.getBluetoothGatt().writeCharacteristic(characteristic);
        LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", b, str);
        // Retry a failed write, giving up after the third attempt.
        while (!b) {
            // Returning here also skips scheduling the resend.
            if (++i == 3) {
                return;
            }
            // Sleeps the calling thread, so a failing send blocks it for up to 300 ms.
            this.pause(150);
            // The gatt can be released during the pause.
            if (this.getBluetoothGatt() == null) {
                return;
            }
            b = this.getBluetoothGatt().writeCharacteristic(characteristic);
            LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", b, str);
        }
        if (!resend) {
            return;
        }
        cancelPendingResend();
        resendTask = new ResendTask(arrayList, Long.valueOf(3000).intValue(), str);
        handler.postDelayed(resendTask, 3000);
    }

    /**
     * Labels a packet by its first element for logging. A null list or one with fewer than two
     * elements gives "size is 1 ! ".
     */
    public String describeHeader(final ArrayList<Integer> list) {
        if (list != null && list.size() >= 2) {
            final int intValue = list.get(0);
            final int intValue2 = list.get(1);
            String string = "unKnown";
            switch (intValue) {
                default: {
                    return string;
                }
                case 65: {
                    string = LogFormatter.concatStrings("SEND_DATA_REQUEST_HEADER   ", "unKnown");
                    break;
                }
                case 49: {
                    string = "SEND_RESET_TIME_HEADER";
                    break;
                }
            }
            return string;
        }
        return "size is 1 ! ";
    }

    /**
     * An interrupt ends the sleep early and is not passed on.
     */
    public void pause(final int n) {
        try {
            Thread.sleep(n);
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
        Date mDate;
        Calendar calendar = Calendar.getInstance();

        // Wait until the millisecond part is near the start of a second.
        boolean sync = true;
        Date lastRead = null;
        while (sync) {
            mDate = TimeSyncManager.referenceDate;
            if (mDate == null) {
                mDate = new Date();
            }
            if (mDate != lastRead) {
                calendar.setTime(lastRead = mDate);
            }
            if (calendar.get(Calendar.MILLISECOND) < 20) {
                sync = false;
            } else {
                long sleptFrom = System.currentTimeMillis();
                pause(5);
                calendar.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - sleptFrom));
            }

        }
        Log.e(TAG, "同步时间：" + calendar.getTimeInMillis());
        return calendar;
    }


    /**
     * Same as sendPacket, but the resend delay is interval ms. ResendTask calls back here with the
     * same interval, so resends repeat at that spacing.
     */
    public void sendPacketWithDelay(final String str, final ArrayList<Integer> arrayList, final boolean resend, final int interval) {
        int i = 0;
        if (this.getBluetoothGatt() == null) {
            LogUtil.error(str, "mBluetoothGatt is null");
            return;
        }
        final BluetoothGattService service = this.getBluetoothGatt().getService((this.getUuid(32)));
        if (service == null) {
            LogUtil.error(str, "SERVICE is null");
            this.restartBluetooth();
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.getUuid(33));
        if (characteristic == null) {
            LogUtil.error(str, "SRS_Characteristic_WRITE is null");
            return;
        }
        final int size = arrayList.size();
        final byte[] byteArray = new byte[size];
        final StringBuffer sb = new StringBuffer();
        for (int j = 0; j < size; ++j) {
            byteArray[j] = arrayList.get(j).byteValue();
            sb.append("0x" + Integer.toHexString(arrayList.get(j)) + ",");
        }
        sb.append("(size:" + size + "),(" + this.describeHeader(arrayList) + ")");
        characteristic.setValue(byteArray);
        boolean b = this.getBluetoothGatt().writeCharacteristic(characteristic);
        LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", b, str);
        // Retry a failed write, giving up after the third attempt.
        while (!b) {
            if (++i == 3) {
                return;
            }
            this.pause(150);
            if (this.getBluetoothGatt() == null) {
                return;
            }
            b = this.getBluetoothGatt().writeCharacteristic(characteristic);
            LogFormatter.logInfo(sb, new StringBuilder("send data:"), " successful?", b, str);
        }
        if (!resend) {
            return;
        }
        cancelPendingResend();
        resendTask = new ResendTask(arrayList, Long.valueOf(interval).intValue(), str);
        handler.postDelayed(resendTask, interval);
    }

    @Override
    public void handleCharacteristic(final ArrayList<Integer> list, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final String s, final BluetoothGatt bluetoothGatt) {
        // handlePacket always runs before handlePacketWithGatt.
        this.handlePacket(list);
        this.handlePacketWithGatt(list, bluetoothGatt);
    }

    /**
     * Layout: [n, second, minute, hour, day, month, year % 100, lastRssi]. Calendar.MONTH is
     * zero-based, so the third month is sent as 3. The year keeps only its last two digits, e.g.
     * 2031 becomes 31.
     */
    public ArrayList<Integer> buildSyncTimePacket(final int n, final int n2) {
        final Calendar calendar = this.getCalendar();
        final Date date = new Date();
        date.setTime(calendar.getTimeInMillis());
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
        LogUtil.error(this.getLogTag(), "sync time to device:" + simpleDateFormat.format(date) + "  ---" + "同步时间到设备中");
        // n2 from 1 to 5 selects which prefs key stores the sync time. Any other value stores
        // nothing.
        if (n2 == 1) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice1.LAST_SYNC_TIME_DATE");
        } else if (n2 == 2) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice2.LAST_SYNC_TIME_DATE");
        } else if (n2 == 3) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice3.LAST_SYNC_TIME_DATE");
        } else if (n2 == 4) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice4.LAST_SYNC_TIME_DATE");
        } else if (n2 == 5) {
            LogFormatter.saveTimeMillis(calendar, prefs.edit(), "BLEservice5.LAST_SYNC_TIME_DATE");
        }
        final ArrayList<Integer> packet = new ArrayList<>();
        final int value = calendar.get(Calendar.YEAR);
        final int n3 = calendar.get(Calendar.MONTH);
        final int n4 = calendar.get(Calendar.DATE);
        final int value2 = calendar.get(Calendar.MINUTE);
        final int value3 = calendar.get(Calendar.HOUR_OF_DAY);
        final int value4 = calendar.get(Calendar.SECOND);
        packet.add(n);
        packet.add(value4);
        packet.add(value2);
        packet.add(value3);
        packet.add(n4);
        packet.add(n3 + 1);
        packet.add(value % 100);
        packet.add(BaseConnService.lastRssi);
        return packet;
    }

    /**
     * Header n followed by the arguments in order; with no arguments the list holds only n.
     */
    public ArrayList<Integer> buildPacket(final int n, final int... array) {
        final ArrayList<Integer> list = new ArrayList<>();
        list.add(n);
        for (int length = array.length, i = 0; i < length; ++i) {
            list.add(array[i]);
        }
        return list;
    }

    /**
     * Holds the same list reference, so later changes to that list change what is resent.
     */
    class ResendTask implements Runnable {

        public ArrayList<Integer> list2;
        public int resendDuration;

        public ResendTask(ArrayList<Integer> list, int duration, String str) {
            list2 = list;
            resendDuration = duration;
        }

        @Override
        public void run() {
            if (list2 != null) {
                sendPacketWithDelay(TAG, list2, true, resendDuration);
            }

        }
    }
}
