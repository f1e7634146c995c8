/*
 * Builds a colon-separated form of the device's ANDROID_ID, read from the secure settings.
 */
package app.alarm;

import android.content.Context;
import android.provider.Settings;

/**
 * The phone's id, which a clock keeps as its pin.
 */
public class DeviceIdUtil {

    /**
     * The device's ANDROID_ID as hex byte pairs joined by colons, for example "a1:b2:c3:d4". An
     * unset id gives "".
     */
    public static String getFormattedAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) return "";
        StringBuilder formatted = new StringBuilder();
        // Takes two characters per step. An odd length leaves a single last character, so "abc"
        // gives "ab:c".
        for (int i = 0; i < id.length(); i += 2) {
            // There is no colon before the first pair.
            if (i > 0) formatted.append(':');
            formatted.append(id, i, Math.min(i + 2, id.length()));
        }
        return formatted.toString();
    }
}
