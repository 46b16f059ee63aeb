/*
 * Passes receiver message types with JSON bodies through MediaEventDispatcher.dispatch, using the
 * app as context. A listener appends every callback to events as an Object array: the id alone,
 * the id with text, the id with data, or the Intent alone. The tests then check how many callbacks
 * arrived, in what order, with which ids and payloads.
 */
package com.brivevio.caster.services.media.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.videos.VideoQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The receiver's messages become the app's numbered events, with their values read from the message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MediaEventDispatcherTest {

    private final ExtendedApp app = (ExtendedApp) RuntimeEnvironment.getApplication();
    /**
     * The first element of each entry is the event id or the Intent. The second, when present, is
     * the text or data payload.
     */
    private final List<Object[]> events = new ArrayList<>();
    private final MediaEventDispatcher.EventListener listener = new MediaEventDispatcher.EventListener() {
        @Override public void onEvent(int eventId) { events.add(new Object[] {eventId}); }
        @Override public void onEventWithText(int eventId, String text) { events.add(new Object[] {eventId, text}); }
        @Override public void onEventWithData(int eventId, Object data) { events.add(new Object[] {eventId, data}); }
        @Override public void onIntentEvent(Intent intent) { events.add(new Object[] {intent}); }
    };

    private void dispatch(String type, String json) throws Exception {
        MediaEventDispatcher.dispatch(app, type, new JSONObject(json), listener);
    }

    @Test
    public void videoTimeCarriesCurrentInHeightAndTotalInWidthAndUnreadableTimesSendNothing() throws Exception {
        // Three dispatches produce only one callback. A non-numeric currentTime sends nothing, and
        // VIDEO_READY with an empty body adds nothing here.
        dispatch("VIDEO_TIME", "{\"currentTime\":\"42\",\"totalTime\":\"600\"}");
        dispatch("VIDEO_TIME", "{\"currentTime\":\"soon\",\"totalTime\":\"600\"}");
        dispatch("VIDEO_READY", "{}");

        assertEquals(1, events.size());
        assertEquals(1002, events.get(0)[0]);
        // The time is carried in a Resolution object: height holds the current time (42) and width
        // holds the total (600).
        VideoQuery.Resolution time = (VideoQuery.Resolution) events.get(0)[1];
        assertEquals(42, time.height);
        assertEquals(600, time.width);
    }

    @Test
    public void audioReadyIsHandedOnAsAnIntentWithTheTrackDetails() throws Exception {
        // The values arrive as JSON strings and are passed on as string extras without being
        // parsed.
        dispatch("AUDIO_READY", "{\"totalTime\":\"215\",\"index\":\"3\",\"name\":\"Love\"}");

        Intent intent = (Intent) events.get(0)[0];
        assertEquals("com.brivevio.caster.media_server.HANDLE_EVENT", intent.getAction());
        // The event id rides on the intent as an int extra, since this event reaches the listener
        // only as an Intent.
        assertEquals(1006, intent.getIntExtra("event", 0));
        assertEquals("215", intent.getStringExtra("totalTime"));
        assertEquals("3", intent.getStringExtra("index"));
        assertEquals("Love", intent.getStringExtra("name"));
    }

    @Test
    public void textEventsReadTheirOwnKeyAndUnknownTypesAreIgnored() throws Exception {
        // Each text event reads its own key: volume for the volume change and time for the YouTube
        // time. AUDIO_ERROR with an empty body still fires, with null text. The unknown type fires
        // nothing, so four dispatches give three events.
        dispatch("REMOTE_VOLUME_CHANGE", "{\"volume\":\"7\"}");
        dispatch("YOUTUBE_CURRENT_TIME", "{\"time\":\"12\"}");
        dispatch("AUDIO_ERROR", "{}");
        dispatch("SOMETHING_ELSE", "{\"volume\":\"7\"}");

        assertEquals(3, events.size());
        assertEquals(1014, events.get(0)[0]);
        assertEquals("7", events.get(0)[1]);
        assertEquals(1029, events.get(1)[0]);
        assertEquals("12", events.get(1)[1]);
        assertEquals(1005, events.get(2)[0]);
        assertTrue("missing key reads as null", events.get(2)[1] == null);
    }
}
