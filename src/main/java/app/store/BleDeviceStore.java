/*
 * Keeps the bound clocks in a private preferences file keyed by address, with the name as the
 * value. Binding an address again overwrites its name, and unbinding an unknown address changes
 * nothing.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import app.seiko.log.LogUtil;

/**
 * The record of the clocks bound to this phone: each bound clock's address with its name, kept in
 * the app's preferences. An empty slot passes a null address, which changes nothing.
 */
public class BleDeviceStore {

    public static final String TAG = BleDeviceStore.class.getSimpleName();
    public static final String PREFS_NAME = "com.spark.reac.seikoclock_b01.BleDeviceStore";

    public static void bind(String address, String name, Context context) {
        if (address == null) return;
        LogUtil.e(TAG, "bind:" + address + " " + name);
        // apply writes to disk in the background, but the preferences object already holds the
        // change when it returns.
        prefs(context).edit().putString(address, name).apply();
    }

    public static void unbind(String address, Context context) {
        if (address == null) return;
        LogUtil.e(TAG, "unbind:" + address);
        prefs(context).edit().remove(address).apply();
    }

    public static SharedPreferences prefs(Context context) {
        // Every call reopens the same named file, so bind, unbind and readers of prefs all see the
        // one store.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
