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
    public static String concatStrings(String first, String second) {
        // A null argument is appended as "null".
        return new StringBuilder().append(first).append(second).toString();
    }

    /**
     * The caller's builder is changed in place. The returned string also holds whatever the
     * builder held before.
     */
    public static String appendEntry(ya entry, StringBuilder builder) {
        builder.append(entry.Oe());
        return builder.toString();
    }

    public static String appendPrefixed(GattOperations operations, StringBuilder builder, String suffix) {
        builder.append(operations.getLogTag());
        builder.append(suffix);
        return builder.toString();
    }

    public static void logGattDevice(BluetoothGatt gatt, StringBuilder builder, String tag) {
        builder.append(gatt.getDevice());
        // Logged at error level under tag. The device is the last thing appended.
        LogUtil.e(tag, builder.toString());
    }

    /**
     * 拼接内容后以info级别打印日志
     */
    public static void logInfo(StringBuffer data, StringBuilder builder, String suffix, boolean success, String tag) {
        // Appended in order: data, suffix, then success as "true" or "false".
        builder.append(data.toString());
        builder.append(suffix);
        builder.append(success);
        LogUtil.i(tag, builder.toString());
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
    public static void logDebugValue(String prefix, Object value, String tag) {
        Log.v(tag, prefix + value);
    }

    /**
     * 拼接内容后以error级别打印日志，拼接结果作为tag
     */
    public static void logWithTag(GattOperations operations, StringBuilder builder, String tagSuffix, String message) {
        builder.append(operations.getLogTag());
        builder.append(tagSuffix);
        // The joined builder becomes the log tag and message the message, not the other way round.
        LogUtil.e(builder.toString(), message);
    }

    /**
     * 拼接内容后以verbose级别打印日志，拼接结果作为tag
     */
    public static void logVerboseWithTag(GattOperations operations, StringBuilder builder, String tagSuffix, String message) {
        builder.append(operations.getLogTag());
        builder.append(tagSuffix);
        // Same order as logWithTag: the joined text is the tag, at verbose level.
        LogUtil.v(builder.toString(), message);
    }

    /**
     * 返回 字符串与对象拼接的结果
     */
    public static String concatObject(String prefix, Object value) {
        // A null value is appended as "null".
        return prefix + value;
    }

    /**
     * 返回 以参数开头的StringBuilder
     */
    public static StringBuilder newBuilder(String text) {
        // 拼接字符串
        return new StringBuilder().append(text);
    }

    /**
     * 返回 解析位置描述与后缀拼接的结果
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }
}
