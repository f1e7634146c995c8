package app.log;

import a.b.g.g.ya;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

import app.ble.conn.GattOperations;
import app.seiko.log.LogUtil;

/**
 * 字符串拼接与日志输出的辅助方法
 */
public class LogFormatter {
    /**
     * 返回 两个字符串拼接的结果
     */
    public static String concatStrings(String tag, String content) {
        // A null argument is appended as "null".
        return new StringBuilder().append(tag).append(content).toString();
    }

    /**
     * The caller's builder is changed in place. The returned string also holds whatever the
     * builder held before.
     */
    public static String appendEntry(ya entry, StringBuilder ui) {
        ui.append(entry.Oe());
        return ui.toString();
    }

    public static String appendPrefixed(GattOperations operations, StringBuilder ui, String msg) {
        ui.append(operations.getLogTag());
        ui.append(msg);
        return ui.toString();
    }

    public static void logGattDevice(BluetoothGatt gatt, StringBuilder ui, String error) {
        ui.append(gatt.getDevice());
        // Logged at error level with error as the tag. The device is the last thing appended.
        LogUtil.e(error, ui.toString());
    }

    /**
     * 拼接内容后以info级别打印日志
     */
    public static void logInfo(StringBuffer cond, StringBuilder ui, String setting, boolean conf, String tag) {
        // Appended in order: cond, setting, then conf as "true" or "false".
        ui.append(cond.toString());
        ui.append(setting);
        ui.append(conf);
        LogUtil.i(tag, ui.toString());
    }

    /**
     * 保存时间的毫秒值
     */
    public static void saveTimeMillis(Calendar calendar, SharedPreferences.Editor editor, String preferenceKey) {
        // Stores epoch milliseconds. apply() commits asynchronously and reports no failure.
        editor.putLong(preferenceKey, calendar.getTimeInMillis()).apply();
    }

    /**
     * 以verbose级别打印拼接后的内容
     */
    public static void logDebugValue(String tag, Object type, String logTag) {
        Log.v(logTag, tag + type);
    }

    /**
     * 拼接内容后以error级别打印日志，拼接结果作为tag
     */
    public static void logWithTag(GattOperations operations, StringBuilder ui, String error, String s) {
        ui.append(operations.getLogTag());
        ui.append(error);
        // The joined builder becomes the log tag and s is the message, not the other way round.
        LogUtil.e(ui.toString(), s);
    }

    /**
     * 拼接内容后以verbose级别打印日志，拼接结果作为tag
     */
    public static void logVerboseWithTag(GattOperations operations, StringBuilder ui, String tag, String s) {
        ui.append(operations.getLogTag());
        ui.append(tag);
        // Same order as logWithTag: the joined text is the tag, at verbose level.
        LogUtil.v(ui.toString(), s);
    }

    /**
     * 返回 字符串与对象拼接的结果
     */
    public static String concatObject(String tag, Object s) {
        // A null s is appended as "null".
        return tag + s;
    }

    /**
     * 返回 以参数开头的StringBuilder
     */
    public static StringBuilder newBuilder(String s) {
        // 拼接字符串
        return new StringBuilder().append(s);
    }

    /**
     * 返回 解析位置描述与后缀拼接的结果
     */
    public static String appendParserPosition(XmlPullParser p, StringBuilder ui, String fix) {
        ui.append(p.getPositionDescription());
        ui.append(fix);
        return ui.toString();
    }

    public static void logErrorWithTag(GattOperations operations, StringBuilder ui, String error, String s) {
        logWithTag(operations, ui, error, s);
    }

    public static void warn(GattOperations operations, StringBuilder ui, String error, String s) {
        logWithTag(operations, ui, error, s);
    }

    public static void logStatusWithTag(GattOperations operations, StringBuilder ui, String tag, String s) {
        logVerboseWithTag(operations, ui, tag, s);
    }

    public static String buildTag(GattOperations operations, StringBuilder ui, String msg) {
        return appendPrefixed(operations, ui, msg);
    }

    public static String getHostTag(GattOperations operations, StringBuilder ui, String msg) {
        return appendPrefixed(operations, ui, msg);
    }

    public static String appendPrefix(GattOperations operations, StringBuilder ui, String msg) {
        return appendPrefixed(operations, ui, msg);
    }

    public static void logGatt(BluetoothGatt gatt, StringBuilder ui, String error) {
        logGattDevice(gatt, ui, error);
    }
}
