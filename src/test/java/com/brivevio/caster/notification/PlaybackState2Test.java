/*
 * Checks the shared PlaybackState2 instance on two points: a url-changed flag that reading clears,
 * and duration and position values readable in both seconds and milliseconds. Both tests use the
 * same singleton, so state can carry over from one test to the other.
 */
package com.brivevio.caster.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The playback notification reloads its media only when the playing url really changes. */
public class PlaybackState2Test {

    @Test
    public void urlChangeIsReportedOncePerNewUrl() {
        PlaybackState2 state = PlaybackState2.getInstance();
        state.reset();
        // Reading the flag once after reset clears any change left pending, so the first assertion
        // below sees only the url set in this test.
        state.consumeUrlChanged();

        state.setUrl("http://127.0.0.1:8080/vid?token=a");
        assertTrue(state.consumeUrlChanged());
        assertFalse(state.consumeUrlChanged());
        // Setting the same url again, or null, must not raise the flag, so the next read is false.
        state.setUrl("http://127.0.0.1:8080/vid?token=a");
        state.setUrl(null);
        assertFalse(state.consumeUrlChanged());
        state.setUrl("http://127.0.0.1:8080/aid/7?token=a");
        assertTrue(state.consumeUrlChanged());

        // After reset the last url is forgotten, so the same url counts as new again.
        state.reset();
        state.setUrl("http://127.0.0.1:8080/aid/7?token=a");
        assertTrue(state.consumeUrlChanged());
    }

    @Test
    public void durationAndPositionKeepSecondsAndMillisInStep() {
        PlaybackState2 state = PlaybackState2.getInstance();
        // Seconds round to the nearest value instead of truncating: 90500 ms reads as 91 s (90.5
        // rounds up), and 1499 ms below reads as 1 s.
        state.setDurationMillis(90500);
        assertEquals(91, state.getDurationSeconds());
        state.setDurationSeconds(125);
        assertEquals(125000L, state.getDurationMillis());
        state.setPositionMillis(1499);
        assertEquals(1, state.getPositionSeconds());
    }
}
