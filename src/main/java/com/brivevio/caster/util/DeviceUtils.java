package com.brivevio.caster.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivevio.caster.R;

/**
 * Device class and network connection type.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * @return 1 on a tablet (R.bool.isTablet), 0 on a phone
     */
    public static byte getDeviceType(final Context context) {
        return (byte) (context.getResources().getBoolean(R.bool.isTablet) ? 1 : 0);
    }

    /**
     * @return 0 when not connected, 1 on mobile data, 2 on wifi, 3 on any other network
     */
    @SuppressWarnings("deprecation")
    public static byte getConnectionType(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            default:
                return 3;
        }
    }
}
