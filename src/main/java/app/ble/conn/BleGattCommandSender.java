/*
 * Sends command packets to a BLE device through one write characteristic and builds the packets it
 * sends. A send finds the service and characteristic through getUuid(32) and getUuid(33) on the
 * current BluetoothGatt, turns each Integer into a byte and writes it, trying at most three times.
 * When resending is asked for, it posts a ResendTask on handler; each run calls
 * sendPacketWithDelay again, which posts the next task. The chain repeats until cancelResend
 * removes it or a send returns early. resendTask is the shared state that lets cancelResend reach
 * the pending run. buildTimeSyncPacket first waits in getCalendar for the start of a second, then
 * reads the time fields.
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

/**
 * BLE GATT 数据包发送基类。
 * <ul>
 *   <li>负责与蓝牙数据包发送相关的逻辑。</li>
 *   <li>提供统一的 {@link #sendPacket(String, ArrayList, boolean)} 接口，支持失败重试与异步重发。</li>
 * </ul>
 */
public abstract class BleGattCommandSender extends BaseConnService4 implements DataHandler {

    public static final String TAG = "H";

    /**
     * Monitor on which cancelResend calls notifyAll; no method in this class waits on it.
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

        // Each early return logs and sends nothing, and no resend is scheduled; only a missing
        // service also calls restartConnection.
        if (getBluetoothGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        BluetoothGattService SRS_Service = getBluetoothGatt().getService(getUuid(32));
        if (SRS_Service == null) {
            LogUtil.error(tag, "SERVICE is null");
            restartConnection();
            return;
        }
        BluetoothGattCharacteristic SRS_Characteristic_WRITE = SRS_Service.getCharacteristic(getUuid(33));
        if (SRS_Characteristic_WRITE == null) {
            LogUtil.error(tag, "SRS_Characteristic_WRITE is null");
            return;
        }

        StringBuffer logInfo = new StringBuffer();
        // byteValue keeps only the low 8 bits, while the log shows the full int in hex: 500 is
        // sent as 0xF4 but logged as 0x1f4, and -60 is sent as 0xC4 but logged as 0xffffffc4.
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            bytes[i] = data.get(i).byteValue();
            logInfo.append(LogFormatter.newBuilder("0x").append(Integer.toHexString(data.get(i))).append(",").toString());
        }
        logInfo.append("(size:" + data.size() + ")" + ",(" + getHeaderName(data) + ")");

        int errorCount = 0;
        // The value is set once; each retry writes the same characteristic object, found before
        // the loop, through whatever handle getBluetoothGatt returns at that moment.
        SRS_Characteristic_WRITE.setValue(bytes);
        boolean written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);
        LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        // Trace: the first write fails and the count goes to 1, then a retry after 150 ms; that
        // fails and the count goes to 2, then another retry; that fails and the count reaches 3,
        // so the method returns. That is three writes in all and up to 300 ms of blocking the
        // calling thread.
        while (!written) {
            errorCount++;
            if (errorCount == 3) return;
            sleep(150);
            // If the handle is gone after a pause, the method returns without another log line.
            if (getBluetoothGatt() == null) {
                return;
            }
            written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);
            LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        }

        // Reached only after a successful write, so a packet that never got through starts no
        // resend chain.
        if (!autoResend) return;
        // A pending resend is removed before its reference is replaced, so cancelResend always
        // reaches the one chain that runs.
        cancelResend();
        // The task holds this same list object, so changes made to data after this call appear in
        // later resends.
        resendTask = new ResendTask(data, 3000, tag);
        // Handler() binds to the Looper of the thread that created this object, so resends,
        // including their retry sleeps, run on that thread.
        handler.postDelayed(resendTask, 3000);
    }

    /**
     * 根据包头字节解析报文大类名称（用于日志可读化）。
     *
     * @param data 待发送的字节列表。
     * @return 报文大类名称字符串。
     */
    public String getHeaderName(ArrayList<Integer> data) {
        // Any list shorter than two entries, empty included, gets this fixed label whatever its
        // header.
        if (data == null || data.size() < 2) {
            return "size is 1 ! ";
        }
        int headerId = data.get(0);
        String headerName = "unKnown";

        // Only headers 65 (0x41) and 49 (0x31) are named; every other value keeps the default
        // label.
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
        // The loop exits only once the millisecond field is below 20, so the wait can last nearly
        // a second: starting at .500 it takes about 100 passes of roughly 5 ms.
        Calendar calendar = Calendar.getInstance();
        boolean waiting = true;
        Date lastRead = null;
        while (waiting) {
            // A non-null referenceDate is reread on every pass and takes priority over the system
            // clock. One that has not changed since the last pass is moved on by the time slept.
            Date date = TimeSyncManager.referenceDate;
            if (date == null) {
                date = new Date();
            }
            // The comparison is by identity, so a fresh Date from the system clock always resets
            // the calendar. A reference Date reused across passes is set only once and is then
            // moved forward by the measured sleep.
            if (date != lastRead) {
                calendar.setTime(lastRead = date);
            }
            if (calendar.get(Calendar.MILLISECOND) < 20) {
                waiting = false;
            } else {
                long sleptFrom = System.currentTimeMillis();
                sleep(5);
                // Adding the measured gap rather than a flat 5 ms keeps a held reference time in
                // step with real time when a sleep runs long.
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

        // Same checks and write sequence as sendPacket; only the resend interval differs, coming
        // from delayTime.
        if (getBluetoothGatt() == null) {
            LogUtil.error(tag, "mBluetoothGatt is null");
            return;
        }
        BluetoothGattService SRS_Service = getBluetoothGatt().getService(getUuid(32));
        if (SRS_Service == null) {
            LogUtil.error(tag, "SERVICE is null");
            restartConnection();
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
        boolean written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);
        LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        while (!written) {
            errorCount++;
            if (errorCount == 3) return;
            sleep(150);
            if (getBluetoothGatt() == null) {
                return;
            }
            written = getBluetoothGatt().writeCharacteristic(SRS_Characteristic_WRITE);
            LogFormatter.logInfo(logInfo, LogFormatter.newBuilder("send data:"), " successful?", written, tag);
        }

        if (!resend) return;
        // When called from ResendTask.run, the task being removed has already been taken off the
        // queue, so nothing pending is dropped beyond it.
        cancelResend();
        resendTask = new ResendTask(data, delayTime, tag);
        // A delayTime of zero or less makes the handler run the resend as soon as it reaches it in
        // its queue.
        handler.postDelayed(resendTask, delayTime);
    }

    /**
     * The tag argument is not stored; every resend logs under TAG.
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
                // Each run re-enters sendPacketWithDelay with resend true, which posts the next
                // task. The chain stops only when cancelResend removes the pending task, a write
                // fails three times, the handle, service or characteristic is missing, or data is
                // null.
                sendPacketWithDelay(TAG, data, true, delayTime);
            }
        }
    }

    /**
     * 停止重发任务：取消 Handler 回调并唤醒所有等待线程。
     */
    public void cancelResend() {
        if (resendTask != null) {
            // resendTask keeps its value afterwards; a later call removes the same runnable again.
            handler.removeCallbacks(resendTask);
        }
        synchronized (lock) {
            // Every thread waiting on lock is woken, whether or not a task was pending.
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
        // Both handlers get the same list, handlePacket first; characteristic and action are not
        // passed on.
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

        // Blocks the caller for up to about a second. This one Calendar feeds the log, the saved
        // time and the packet, so all three agree.
        Calendar curCalendar = getCalendar();
        Date date = new Date();
        date.setTime(curCalendar.getTimeInMillis());
        // Formats in the default time zone, matching the Calendar fields read below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss -SSS");
        LogUtil.error(getLogTag(), LogFormatter.newBuilder("sync time to device:").append(dateFormat.format(date)).append("  ---同步时间到设备中").toString());

        // A slot outside 1–5 saves nothing, but the packet is still built.
        if (slot == 1) {
            // Only one key is written per call, chosen by slot.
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
        // Example: at 14:07:09 the second, minute and hour entries are 9, 7 and 14, and a year
        // ending in 07 gives 7.
        int month = curCalendar.get(Calendar.MONTH) + 1; //系统月份从0计数
        int day = curCalendar.get(Calendar.DAY_OF_MONTH);
        int min = curCalendar.get(Calendar.MINUTE);
        int hour = curCalendar.get(Calendar.HOUR_OF_DAY);
        int sec = curCalendar.get(Calendar.SECOND);
        //年取后两位才能放入一个字节
        year = year % 100;
        list.add(header);
        list.add(sec);
        list.add(min);
        list.add(hour);
        list.add(day);
        list.add(month);
        list.add(year);
        // lastRssi is read at build time; when sent, only its low byte goes out.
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
        // Empty content gives a one-entry packet; values are not range-checked here and are cut to
        // a byte only when sent.
        for (int value : content) {
            list.add(value);
        }
        return list;
    }
}
