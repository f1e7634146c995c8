/*
 * Static network helpers: one picks an NTP host from the country code of the current mobile
 * network, and the other reports whether any network that ConnectivityManager lists is connected.
 */
package app.alarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.seiko.log.LogUtil;

public class NetworkUtil {
    public final static String TAG = "J";

    /**
     * 根据网络所在国家选择NTP服务器
     */
    public static String getNtpServer(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String country = telephonyManager.getNetworkCountryIso();

        LogUtil.e(TAG, "country:" + country);
        String ntpHost = "pool.ntp.org";
        // Only the codes "cn" and "jp" switch to the Japanese pool host; every other code keeps
        // the default pool host set just above.
        if (country.equals("cn") || country.equals("jp")) {
            ntpHost = "jp.pool.ntp.org";
        }
        LogUtil.e(TAG, "webUrl:" + ntpHost);

        return ntpHost;
    }

    /**
     * 是否有网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            //连接是否可用，而不是获取网络状态
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    // Returns on the first CONNECTED entry. A missing ConnectivityManager, a null
                    // array or an array with no connected entry all fall through to false.
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
}
