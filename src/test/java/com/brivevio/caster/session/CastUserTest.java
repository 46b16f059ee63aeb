/*
 * Checks CastUser on two points. loadUser creates a local user with a 16-character uuid and
 * default name and device, and a second load returns the same uuid. A fromJson and toJson round
 * trip keeps name, device and uuid, and writes neither the null server nor the access token.
 */
package com.brivevio.caster.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local cast participant keeps one identity across runs and travels as JSON in the cast session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastUserTest {

    @Test
    public void localUserIsCreatedOnceAndReloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CastUser first = CastUser.loadUser(context);
        JSONObject json = first.toJson();
        // Only the length of the uuid is checked, not its content.
        assertEquals(16, json.getString("uuid").length());
        assertEquals("Caster User", first.getName());
        assertEquals("mobile", first.getDevice());

        // The second load must find the saved user and not create a new one.
        CastUser again = CastUser.loadUser(context);
        assertEquals(json.getString("uuid"), again.toJson().getString("uuid"));
    }

    @Test
    public void userRoundTripsThroughJsonWithoutItsToken() throws Exception {
        JSONObject data = new JSONObject().put("name", "Ann").put("uuid", "U1").put("device", "tablet")
                .put("ccid", "C9").put("server", JSONObject.NULL);
        CastUser user = CastUser.fromJson(data);
        // The token is set after parsing. The copy below shows toJson does not write it.
        user.setAccessToken("secret");
        assertEquals("C9", user.getCcid());

        CastUser copy = CastUser.fromJson(user.toJson());
        assertEquals("Ann", copy.getName());
        assertEquals("tablet", copy.getDevice());
        assertEquals("U1", copy.toJson().getString("uuid"));
        // opt returns JSONObject.NULL, which is not null, for a key that is present with a null
        // value. So a null result here shows the key is left out entirely.
        assertNull(copy.toJson().opt("server"));
        assertNull(copy.toJson().opt("accessToken"));
    }
}
