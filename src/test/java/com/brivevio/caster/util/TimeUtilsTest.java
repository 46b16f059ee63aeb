/*
 * Checks TimeUtils' text forms against fixed inputs. Durations go from seconds to clock text and
 * back, ages are given in seconds and rendered through the app's resources, and dates accept a
 * full timestamp or a plain date.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Track and video lengths, publish ages and dates as the lists show them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeUtilsTest {

    @Test
    public void durationsFormatAndParseBack() {
        // Under a minute the minutes are padded to two digits; from one minute up they are not.
        assertEquals("00:45", TimeUtils.formatDuration(45));
        assertEquals("2:05", TimeUtils.formatDuration(125));
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("1:02:05", TimeUtils.formatDuration(3725));
        assertEquals("1:02:05", TimeUtils.formatDuration("3725"));
        // A string that is not a plain number gives empty text.
        assertEquals("", TimeUtils.formatDuration("PT1M"));
        assertEquals(125, TimeUtils.parseDuration("2:05"));
        assertEquals(3725, TimeUtils.parseDuration("1:02:05"));
        // Text with no colon parses to 0, not to the plain number.
        assertEquals(0, TimeUtils.parseDuration("125"));
    }

    @Test
    public void agesAndDatesReadNaturally() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Thirty seconds is reported as one minute.
        assertEquals("1 minutes ago", TimeUtils.formatTimeAgo(resources, 30));
        assertEquals("2 hours ago", TimeUtils.formatTimeAgo(resources, 2 * 3600 + 5));
        assertEquals("3 days ago", TimeUtils.formatTimeAgo(resources, 3 * 86400 + 5));
        assertEquals("2 years ago", TimeUtils.formatTimeAgo(resources, 2L * 29030400 + 5));

        assertEquals("7 March 2015", TimeUtils.formatDate("2015-03-07T10:00:00Z"));
        assertEquals("31 January 2015", TimeUtils.formatDate("2015-01-31"));
        // A year alone is not accepted and gives empty text.
        assertEquals("", TimeUtils.formatDate("2015"));
    }
}
