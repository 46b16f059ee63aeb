/*
 * Writes a fully populated NetworkSource into a Parcel, rewinds the Parcel, rebuilds a copy
 * through CREATOR and checks that each field set here comes back, including the nested Host with
 * its credentials and the list of names.
 */
package com.brivevio.caster.localnetwork.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.brivevio.caster.localnetwork.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** A found SMB share travels between screens in a Parcel, its host and credentials with it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkSourceTest {

    @Test
    public void shareSurvivesParcelWithItsHost() {
        Host host = new Host();
        host.address = "127.0.0.1";
        host.name = "nas";
        host.port = 1445;
        host.username = "ann";
        host.password = "pw";
        NetworkSource source = new NetworkSource(host);
        source.name = "media";
        source.mode = 2;
        source.connectionState = 1;
        source.autoConnect = true;
        // Two entries in a set order show that the list keeps its order through the Parcel.
        source.hostNames.addAll(Arrays.asList("music", "video"));

        Parcel parcel = Parcel.obtain();
        source.writeToParcel(parcel, 0);
        // Reading starts at the current position, which after writing is the end, so without the
        // rewind nothing would be read.
        parcel.setDataPosition(0);
        NetworkSource copy = NetworkSource.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Type was never set on the source, yet the copy reports 2, so the value comes from
        // NetworkSource itself and not from this test.
        assertEquals(2, copy.type);
        assertEquals("media", copy.name);
        assertEquals(2, copy.mode);
        assertEquals(1, copy.connectionState);
        assertTrue(copy.autoConnect);
        assertEquals(Arrays.asList("music", "video"), copy.hostNames);
        assertEquals("127.0.0.1", copy.server.address);
        assertEquals("nas", copy.server.name);
        assertEquals(1445, copy.server.port);
        assertEquals("ann", copy.server.username);
        assertEquals("pw", copy.server.password);
    }
}
