/*
 * Checks how FileItem is built from a Host and from a NetworkSource, which type codes count as
 * playable, and that an item's fields come back intact after a round trip through a Parcel.
 */
package com.brivevio.caster.files.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.model.NetworkSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The network browser lists SMB hosts and shares as file items, which travel in Parcels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileItemTest {

    @Test
    public void hostAndShareBecomePlayableItems() {
        Host host = new Host();
        host.address = "127.0.0.1";
        host.port = 1445;
        host.username = "ann";
        host.password = "pw";
        FileItem fromHost = FileItem.fromHost(host);
        assertEquals(5, fromHost.type);
        assertEquals("127.0.0.1", fromHost.name);
        assertEquals(1445, fromHost.port);
        assertTrue(fromHost.ready);
        assertTrue(fromHost.available);
        assertTrue(fromHost.isPlayable());

        // The share's name field holds the URL and becomes the item's path, while its title
        // becomes the item's name.
        NetworkSource share = new NetworkSource(new Host());
        share.name = "smb://127.0.0.1/media/";
        share.title = "Media";
        FileItem fromShare = FileItem.fromNetworkSource(share);
        assertEquals(4, fromShare.type);
        assertEquals("Media", fromShare.name);
        assertEquals("smb://127.0.0.1/media/", fromShare.path);
        // Unlike a host item, a share item starts out unavailable.
        assertFalse(fromShare.available);
        // Type 3 with no other fields set is not playable, while the type 5 host item above is.
        assertFalse(new FileItem((byte) 3).isPlayable());
    }

    @Test
    public void itemSurvivesParcel() {
        FileItem item = new FileItem((byte) 4);
        item.path = "smb://127.0.0.1/media/";
        item.name = "Media";
        item.index = 3;
        item.thumbnailUrl = "http://127.0.0.1/t.png";
        item.uri = "content://x/1";
        item.iconRes = 17;
        item.reachable = true;
        item.host = "127.0.0.1";
        item.port = 1445;
        item.available = true;

        Parcel parcel = Parcel.obtain();
        // Every field is set to a non-default value except ready, so any field the parcel loses
        // shows up as a mismatch.
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end. Rewinding to 0 lets createFromParcel read from
        // the first field.
        parcel.setDataPosition(0);
        FileItem copy = FileItem.CREATOR.createFromParcel(parcel);
        // Recycled only after the copy has been read out of it.
        parcel.recycle();

        assertEquals(item.path, copy.path);
        assertEquals(item.name, copy.name);
        assertEquals(3, copy.index);
        assertEquals(item.thumbnailUrl, copy.thumbnailUrl);
        assertEquals(item.uri, copy.uri);
        assertEquals(17, copy.iconRes);
        assertTrue(copy.reachable);
        assertEquals(4, copy.type);
        assertEquals("127.0.0.1", copy.host);
        assertEquals(1445, copy.port);
        // ready was never set on the original, so false here only shows that it does not come back
        // true.
        assertFalse(copy.ready);
        assertTrue(copy.available);
    }
}
