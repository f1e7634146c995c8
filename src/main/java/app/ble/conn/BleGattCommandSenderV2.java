/*
 * Builds command packets for a BLE device and sends them through one write characteristic, using
 * getGatt and restartBluetooth from its base class. Each send resolves the service and
 * characteristic with getUuid(32) and getUuid(33), converts the list to bytes and writes with up
 * to three attempts. An optional resend posts a ResendTask on handler, and each run sends again
 * through sendPacketWithDelay and posts the next task. resendTask holds the pending run so that
 * cancelResend can remove it. Time-sync packets take their fields from a Calendar that getCalendar
 * returns just after a second begins.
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

public abstract class BleGattCommandSenderV2 extends BaseConnService5 implements DataHandler {

    public static final String TAG = "I";

    /**
     * cancelResend notifies this monitor; no method here waits on it.
     */
    public final Object lock = new Object();

    /**
     * 重发任务引用，供 {@link #cancelResend()} 取消。
     */
    public Runnable resendTask;

    /**
     * 内部 Handler，用于异步重发调度。
     */
    public Handler handler = new Handler();

    /**
     * 发送一个 GATT 数据包。
     * <p>
     * 发送失败时最多共尝试 3 次（间隔 150 ms）；
     * 若 {@code autoResend=true}，发送成功后启动异步重发任务，间隔 3 s，直至调用 {@link #cancelResend()}。
     * </p>
     *
     * @param tag           日志标签。
     * @param data          待发送的字节列表。
     * @param autoResend    是否启用异步重发。
     */
    public void sendPacket(String tag, ArrayList<Integer> data, boolean autoResend) {

        // These guards return before any write, and no resend is scheduled; restartBluetooth runs
        // only when the service lookup fails.
        if (getGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        BluetoothGattService SRS_Service = getGatt().getService(getUuid(32));
        if (SRS_Service == null) {
            LogUtil.error(tag, "SERVICE is null");
            restartBluetooth();
            return;
        }
        BluetoothGattCharacteristic SRS_Characteristic_WRITE = SRS_Service.getCharacteristic(getUuid(33));
        if (SRS_Characteristic_WRITE == null) {
            LogUtil.error(tag, "SRS_Characteristic_WRITE is null");
            return;
        }

        StringBuffer logInfo = new StringBuffer();
        // Each entry is cut to its low 8 bits when sent but logged as a full int: 300 goes out as
        // 0x2C and is logged as 0x12c.
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            bytes[i] = data.get(i).byteValue();
            logInfo.append(LogFormatter.newBuilder("0x").append(Integer.toHexString(data.get(i))).append(",").toString());
        }
        logInfo.append("(size:" + data.size() + ")" + ",(" + getHeaderName(data) + ")");

        int errorCount = 0;
        // The value is set once, and every retry reuses the characteristic found above with the
        // handle getGatt returns at that point.
        SRS_Characteristic_WRITE.setValue(bytes);
        boolean written = getGatt().writeCharacteristic(SRS_Characteristic_WRITE);
        LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        // The count reaches 3 on the third failed write, ending the method after two 150 ms pauses
        // and no resend. A success at any attempt leaves the loop.
        while (!written) {
            errorCount++;
            if (errorCount == 3) return;
            sleep(150);
            // If the handle disappears during a pause, the send ends with no further log.
            if (getGatt() == null) {
                return;
            }
            written = getGatt().writeCharacteristic(SRS_Characteristic_WRITE);
            LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        }

        // Only a packet that was written starts a resend chain.
        if (!autoResend) return;
        // A pending resend is removed before the stored reference is replaced, so cancelResend
        // always reaches the one chain that runs.
        cancelResend();
        // The same list reference is kept, so later edits to data change what later resends carry.
        resendTask = new ResendTask(data, 3000, tag);
        // Handler() is tied to the Looper of the constructing thread, so each resend and its
        // blocking retries run there.
        handler.postDelayed(resendTask, 3000);
    }

    /**
     * 根据包头字节解析报文大类名称（用于日志可读化）。
     *
     * @param data 待发送的字节列表。
     * @return 报文大类名称字符串。
     */
    public String getHeaderName(ArrayList<Integer> data) {
        // Lists with fewer than two entries, including empty ones, get this label no matter what
        // they hold.
        if (data == null || data.size() < 2) {
            return "size is 1 ! ";
        }
        int headerId = data.get(0);
        String headerName = "unKnown";

        // Header 65 (0x41) and header 49 (0x31) have names; any other value returns the default.
        switch (headerId) {

            case 65:
                headerName = LogFormatter.concatStrings("SEND_DATA_REQUEST_HEADER   ", "unKnown");
                break;
            case 49:
                headerName = "SEND_RESET_TIME_HEADER";
                // 发送校准时间
                break;
            default:
                break;
        }
        return headerName;
    }

    public void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 等到毫秒数小于 20 时返回当前（或参考）时间，以减小同步误差。
     */
    public Calendar getCalendar() {
        // Returns only when the millisecond field is below 20; from a start at .300 that means
        // about 140 passes of some 5 ms each.
        Calendar calendar = Calendar.getInstance();
        boolean waiting = true;
        Date lastRead = null;
        while (waiting) {
            // Whenever referenceDate is non-null it is used instead of the current time, and it is
            // read fresh on each pass. One that has not changed since the last pass is moved on by
            // the time slept.
            Date date = TimeSyncManager.referenceDate;
            if (date == null) {
                date = new Date();
            }
            // Identity comparison: a new system-clock Date always resets the calendar, but a
            // reused reference object is applied once and then moved forward.
            if (date != lastRead) {
                calendar.setTime(lastRead = date);
            }
            if (calendar.get(Calendar.MILLISECOND) < 20) {
                waiting = false;
            } else {
                long sleptFrom = System.currentTimeMillis();
                sleep(5);
                // The real elapsed time is added, not a flat 5 ms, so a held reference advances as
                // real time does.
                calendar.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - sleptFrom));
            }
        }
        Log.e(TAG, LogFormatter.newBuilder("同步时间：").append(calendar.getTimeInMillis()).toString());
        return calendar;
    }

    /**
     * 发送数据包，失败时最多共尝试 3 次（间隔 150 ms）；
     * 若 {@code resend=true}，发送成功后每隔 {@code delayTime} 毫秒重发，直至调用 {@link #cancelResend()}。
     *
     * @param tag       日志标签。
     * @param data      待发送的字节列表。
     * @param resend    是否启用异步重发。
     * @param delayTime 重发间隔（毫秒）。
     */
    public void sendPacketWithDelay(String tag, ArrayList<Integer> data, boolean resend, int delayTime) {

        if (getGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        // Service and characteristic checks match sendPacket; only the interval of any resend
        // differs.
        BluetoothGattService SRS_Service = getGatt().getService(getUuid(32));
        if (SRS_Service == null) {
            LogUtil.error(tag, "SERVICE is null");
            restartBluetooth();
            return;
        }
        BluetoothGattCharacteristic SRS_Characteristic_WRITE = SRS_Service.getCharacteristic(getUuid(33));
        if (SRS_Characteristic_WRITE == null) {
            LogUtil.error(tag, "SRS_Characteristic_WRITE is null");
            return;
        }

        StringBuffer logInfo = new StringBuffer();
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            bytes[i] = data.get(i).byteValue();
            logInfo.append(LogFormatter.newBuilder("0x").append(Integer.toHexString(data.get(i))).append(",").toString());
        }
        logInfo.append("(size:" + data.size() + ")" + ",(" + getHeaderName(data) + ")");

        int errorCount = 0;
        SRS_Characteristic_WRITE.setValue(bytes);
        boolean written = getGatt().writeCharacteristic(SRS_Characteristic_WRITE);
        LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        while (!written) {
            errorCount++;
            if (errorCount == 3) return;
            sleep(150);
            if (getGatt() == null) {
                return;
            }
            written = getGatt().writeCharacteristic(SRS_Characteristic_WRITE);
            LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        }

        if (!resend) return;
        // When ResendTask.run is the caller, its own task is already off the queue.
        cancelResend();
        resendTask = new ResendTask(data, delayTime, tag);
        // A delayTime of zero or less runs the next resend as soon as the handler reaches it.
        handler.postDelayed(resendTask, delayTime);
    }

    /**
     * The tag argument is dropped; resends always log under TAG.
     */
    class ResendTask implements Runnable {

        public ArrayList<Integer> data;
        public int delayTime;

        public ResendTask(ArrayList<Integer> data, int delayTime, String tag) {
            this.data = data;
            this.delayTime = delayTime;
        }

        @Override
        public void run() {
            if (data != null) {
                // Re-entering with resend true posts the next task, so the chain ends only through
                // cancelResend, a third failed write, a missing handle, service or characteristic,
                // or null data.
                sendPacketWithDelay(TAG, data, true, delayTime);
            }
        }
    }

    /**
     * 停止重发任务：取消 Handler 回调并唤醒所有等待线程。
     */
    public void cancelResend() {
        if (resendTask != null) {
            // resendTask is left set, so a repeated call removes the same runnable again.
            handler.removeCallbacks(resendTask);
        }
        synchronized (lock) {
            // All threads waiting on lock wake, even if no task was pending.
            lock.notifyAll();
        }
    }

    /**
     * 收到报文时转发到 {@link #handlePacket} / {@link #handlePacketWithGatt}。
     *
     * @param data           报文字节列表。
     * @param characteristic 未使用。
     * @param action         未使用。
     * @param gatt           BluetoothGatt 实例。
     */
    @Override
    public void handleCharacteristic(ArrayList<Integer> data, BluetoothGattCharacteristic characteristic, String action, BluetoothGatt gatt) {
        // handlePacket runs before handlePacketWithGatt, and both see the same list.
        handlePacket(data);
        handlePacketWithGatt(data, gatt);
    }

    /**
     * 构建一包校表时间数据包。
     *
     * <p>格式：{@code [header, second, minute, hour, day, month, year % 100, lastRssi]}。
     * 同时按 {@code slot} 把本次校表时刻写入 {@code prefs} 对应的 LAST_SYNC_TIME_DATE key。
     *
     * @param header     数据包首字节。
     * @param slot       1~5，选择写入哪个 BLEserviceN.LAST_SYNC_TIME_DATE key。
     * @return 组装好的校表数据包。
     */
    public ArrayList<Integer> buildTimeSyncPacket(int header, int slot) {

        // May block for almost a second; this single Calendar supplies the log, the stored time
        // and the packet fields.
        Calendar curCalendar = getCalendar();
        Date date = new Date();
        date.setTime(curCalendar.getTimeInMillis());
        // Uses the default time zone, as the Calendar fields below do.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
        LogUtil.error(getLogTag(), LogFormatter.newBuilder("sync time to device:").append(dateFormat.format(date)).append("  ---同步时间到设备中").toString());

        // A slot outside 1 to 5 saves nothing, but the packet is still built and returned.
        if (slot == 1) {
            LogFormatter.saveTimeMillis(curCalendar, prefs.edit(), "BLEservice1.LAST_SYNC_TIME_DATE");

        } else if (slot == 2) {

            LogFormatter.saveTimeMillis(curCalendar, prefs.edit(), "BLEservice2.LAST_SYNC_TIME_DATE");

        } else if (slot == 3) {

            LogFormatter.saveTimeMillis(curCalendar, prefs.edit(), "BLEservice3.LAST_SYNC_TIME_DATE");

        } else if (slot == 4) {

            LogFormatter.saveTimeMillis(curCalendar, prefs.edit(), "BLEservice4.LAST_SYNC_TIME_DATE");

        } else if (slot == 5) {

            LogFormatter.saveTimeMillis(curCalendar, prefs.edit(), "BLEservice5.LAST_SYNC_TIME_DATE");
        }
        ArrayList<Integer> list = new ArrayList<>();

        // 使用getCalendar获取时间确保时间误差最小。
        int year = curCalendar.get(Calendar.YEAR);
        // Example: at 09:45:30 the entries are second 30, minute 45 and hour 9, and a year ending
        // in 26 gives 26.
        int month = curCalendar.get(Calendar.MONTH) + 1; //系统月份从0计数
        int day = curCalendar.get(Calendar.DAY_OF_MONTH);
        int min = curCalendar.get(Calendar.MINUTE);
        int hour = curCalendar.get(Calendar.HOUR_OF_DAY);
        int sec = curCalendar.get(Calendar.SECOND);
        //年取后两位才能放入一个字节
        year = year % 100;
        // Layout: type, second, minute, hour, day, month, year, lastRssi; 8 entries.
        list.add(header);
        list.add(sec);
        list.add(min);
        list.add(hour);
        list.add(day);
        list.add(month);
        list.add(year);
        // lastRssi is read when the packet is built, and only its low byte is sent.
        list.add(lastRssi);
        return list;
    }

    /**
     * 构建一包通用指令数据包：{@code [headerId, ...content]}。
     *
     * @param headerId 包头标识。
     * @param content  载荷字节序列，可为空。
     * @return 组装好的数据包。
     */
    public ArrayList<Integer> buildPacket(int headerId, int... content) {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(headerId);
        // No content gives just the header; values outside a byte are not rejected here but cut
        // when sent.
        for (int value : content) {
            list.add(value);
        }
        return list;
    }
}
