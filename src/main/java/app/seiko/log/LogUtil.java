/*
 * Thin wrapper over android.util.Log that drops every message while logDisabled is true, which is
 * the default. The long-name methods forward to the one-letter ones, so they go through the same
 * check.
 */
package app.seiko.log;

import android.util.Log;

public class LogUtil {

    /**
     * Static and shared by the whole process. Set it to false to let messages reach logcat.
     */
    public static boolean logDisabled = true;

    public static void d(String tag, String message) {
        if (logDisabled){
            return;
        }
        Log.d(tag,message);
    }

    public static void e(String tag, String message) {
        if (logDisabled){
            return;
        }
        Log.e(tag,message);
    }

    public static void i(String tag, String message) {
        if (logDisabled){
            return;
        }
        Log.i(tag,message);
    }

    public static void v(String tag, String message) {
        if (logDisabled){
            return;
        }
        Log.v(tag,message);
    }

    public static void w(String tag, String message) {
        if (logDisabled){
            return;
        }
        Log.w(tag,message);
    }

    /**
     * Each alias calls its short form, so the logDisabled check lives in one place.
     */
    public static void error(String tag, String message) { e(tag, message); }

    public static void verbose(String tag, String message) { v(tag, message); }

    public static void debug(String tag, String message) { d(tag, message); }

    public static void info(String tag, String message) { i(tag, message); }

    public static void warn(String tag, String message) { w(tag, message); }
}
