/*
 * Checks that DeviceUtils.getConnectionType reads the connectivity manager's active network and
 * returns 2 for connected wifi, 1 for connected mobile data, and 0 for a disconnected network or
 * for no network at all. The Robolectric shadow of the manager is changed between calls on one
 * shared context, so each assertion sees only the latest network.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Casting and streaming choices depend on whether the phone is on wifi, mobile data or offline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {

    @Test
    public void connectionTypeFollowsActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Connected wifi maps to 2, the highest of the three codes.
        assertEquals(2, DeviceUtils.getConnectionType(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, DeviceUtils.getConnectionType(context));
        // The network type is still wifi but the state is DISCONNECTED, and the result is 0, so
        // the state counts and not only the type.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, DeviceUtils.getConnectionType(context));
        // A null active network must also give 0 rather than throwing.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, DeviceUtils.getConnectionType(context));
    }
}
