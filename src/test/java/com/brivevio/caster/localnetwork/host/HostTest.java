/*
 * Checks saving, reloading, editing and deleting remembered SMB hosts through the static Host
 * helpers against a fresh Robolectric application context. Loading returns null before anything is
 * saved, saves keep their order, saving an edited loaded host replaces its entry, and deleting
 * removes only the host given.
 */
package com.brivevio.caster.localnetwork.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** SMB hosts the user asks to remember are kept with their credentials until forgotten. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostTest {

    @Test
    public void rememberedHostsReloadWithCredentialsUntilForgotten() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been saved in this application yet, and the helper reports that as null, not
        // as an empty list.
        assertNull(Host.loadUserHosts(context));
        Host nas = host("nas.local", "ann", "pw");
        Host guest = host("127.0.0.1", null, null);
        Host.saveUserHost(context, nas);
        Host.saveUserHost(context, guest);

        List<Host> hosts = Host.loadUserHosts(context);
        assertEquals(2, hosts.size());
        // Hosts come back in the order they were saved, so index 0 is the first save.
        Host loaded = hosts.get(0);
        assertEquals("nas.local", loaded.address);
        assertEquals(445, loaded.port);
        assertEquals("ann", loaded.username);
        assertEquals("pw", loaded.password);
        assertTrue(loaded.hasCredentials());
        // The guest host was saved with null username and password, so it reports no credentials.
        assertFalse(hosts.get(1).hasCredentials());

        loaded.password = "new";
        Host.saveUserHost(context, loaded); // editing a remembered host updates it in place
        hosts = Host.loadUserHosts(context);
        // Two hosts remain after the edit, which shows the edited host replaced its entry instead
        // of being added again.
        assertEquals(2, hosts.size());
        assertEquals("new", hosts.get(0).password);

        // The host passed here comes from the latest load, so its fields match the stored entry.
        Host.deleteUserHost(context, hosts.get(0));
        hosts = Host.loadUserHosts(context);
        assertEquals(1, hosts.size());
        assertEquals("127.0.0.1", hosts.get(0).address);
    }

    /**
     * The port is fixed at 445 for every host built here.
     */
    private static Host host(String address, String user, String password) {
        Host host = new Host();
        host.address = address;
        host.name = address;
        host.port = 445;
        host.username = user;
        host.password = password;
        return host;
    }
}
