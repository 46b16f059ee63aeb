/*
 * Checks the Dropbox token lifecycle on CloudAccountManager. With no token, validation answers
 * false and no client exists. Once a token is set, validation answers true, a client exists and
 * the token is stored in SettingsStore. Clearing it leaves an empty string stored.
 */
package com.brivevio.caster.cloud.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.brivevio.caster.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Dropbox sign-in: a token is kept and reported valid until signed out; no token, no client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudAccountManagerTest {

    @Test
    public void tokenIsKeptUntilSignedOut() {
        Context context = RuntimeEnvironment.getApplication();
        // The manager comes from getInstance and may carry state from earlier use, so the token
        // and client are cleared before the first check rather than assumed empty.
        CloudAccountManager accounts = CloudAccountManager.getInstance();
        final List<Boolean> answers = new ArrayList<>();
        CloudAccountManager.ValidationCallback callback = new CloudAccountManager.ValidationCallback() {
            @Override
            public void onValidated(boolean value) {
                answers.add(value);
            }
        };

        accounts.clearToken(context);
        accounts.clearClient();
        accounts.validateToken(context, callback);
        assertNull(accounts.getClient());

        accounts.setToken(context, "sl.token");
        accounts.validateToken(context, callback);
        assertEquals("sl.token", new SettingsStore(context).getString("DROPBOX_TOKEN", null));
        assertNotNull(accounts.getClient());

        accounts.clearToken(context);
        // Clearing stores an empty string under the key instead of removing it, so the null
        // default is not what comes back.
        assertEquals("", new SettingsStore(context).getString("DROPBOX_TOKEN", null));
        // Only validateToken is given the callback, so exactly two answers arrive, in call order:
        // false without a token, then true with one.
        assertEquals("[false, true]", answers.toString());
    }
}
