/*
 * Builds two Cling RemoteDevice objects by hand, one with a friendly name, a local address and a
 * relative icon, the other with only a name, and maps them through DeviceFileMapper. The checks
 * cover list order, type 3, a path built from the UDN, the name, the host address and an icon URL
 * resolved against the device's description URL.
 */
package com.brivevio.caster.localnetwork.upnp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.brivevio.caster.files.model.FileItem;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** Found DLNA media servers are listed as file items the browser opens by UDN. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceFileMapperTest {

    @Test
    public void devicesBecomeBrowsableItemsWithIconUrl() throws Exception {
        RemoteDevice withIcon = new RemoteDevice(
                new RemoteDeviceIdentity(new UDN("1234-abcd"), 1800, new URL("http://127.0.0.1:49152/desc.xml"),
                        InetAddress.getByName("127.0.0.1")),
                null, new DeviceDetails(null, "Living room NAS"), new Icon[] {new Icon(new URI("/icons/big.png"))}, null);
        // No address and no icons are given, so host and thumbnail have nothing to come from.
        RemoteDevice plain = new RemoteDevice(
                new RemoteDeviceIdentity(new UDN("5678"), 1800, new URL("http://127.0.0.1:8200/root.xml"), null),
                null, new DeviceDetails(null, "Laptop"), null, null);

        List<FileItem> files = DeviceFileMapper.toFiles(Arrays.asList(withIcon, plain));

        assertEquals(2, files.size());
        FileItem nas = files.get(0);
        assertEquals(3, nas.type);
        // Cling prints a UDN with its "uuid:" prefix, so "1234-abcd" becomes "uuid:1234-abcd".
        assertEquals("uuid:1234-abcd", nas.path);
        assertEquals("Living room NAS", nas.name);
        assertEquals("127.0.0.1", nas.host);
        assertEquals("http://127.0.0.1:49152/icons/big.png", nas.thumbnailUrl);
        assertNull(files.get(1).host);
        assertNull(files.get(1).thumbnailUrl);
    }
}
