/*
 * Checks FeedTypes.feedTitle, which keeps a given title and otherwise uses a string resource
 * chosen by the feed type, and toFeedCategory, which maps a feed type byte to a group number.
 * Expected strings are read from the Robolectric application, so they follow the app's own
 * resources.
 */
package com.brivevio.caster.hqcp.json;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.brivevio.caster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The YouTube/Vimeo browser titles each feed and files it under a display group by its type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedTypesTest {

    @Test
    public void feedTitleFallsBackToTheTypesDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // A null title here and an empty one on the next line both fall back to the type's
        // resource; type 0 has none, so its title is null.
        assertEquals(context.getString(R.string.channels), FeedTypes.feedTitle(context, (byte) 6, null));
        assertEquals(context.getString(R.string.recent_activity), FeedTypes.feedTitle(context, (byte) 11, ""));
        assertEquals("My mixes", FeedTypes.feedTitle(context, (byte) 9, "My mixes"));
        assertEquals(null, FeedTypes.feedTitle(context, (byte) 0, null));
    }

    @Test
    public void feedTypesMapToTheirGroups() {
        // Parallel arrays: types[i] must land in groups[i], e.g. type 6 in group 2 and type 11 in
        // group 6, so keep both in step when adding a case.
        byte[] types = {1, 3, 7, 9, 6, 15, 4, 8, 10, 12, 13, 2, 5, 16, 14, 11, 0};
        byte[] groups = {1, 1, 1, 1, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 6, 6};
        for (int i = 0; i < types.length; i++) {
            assertEquals("type " + types[i], groups[i], FeedTypes.toFeedCategory(types[i]));
        }
    }
}
