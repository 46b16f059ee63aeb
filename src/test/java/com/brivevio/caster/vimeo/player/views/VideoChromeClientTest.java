/*
 * Checks VideoChromeClient's full-screen handling with plain FrameLayouts. Showing a custom view
 * puts it into the full-screen layout and hides the container. A second show while one is already
 * showing is answered by calling the callback's onCustomViewHidden. Hiding removes the view and
 * makes the container visible again.
 */
package com.brivevio.caster.vimeo.player.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Vimeo player page's full-screen button swaps the video into the full-screen layout and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoChromeClientTest {

    @Test
    public void fullScreenShowsOnceAndHidesBack() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout fullScreen = new FrameLayout(app);
        FrameLayout container = new FrameLayout(app);
        // Only the full-screen layout and the container are inspected; the third argument is a
        // plain View and the fourth is null.
        VideoChromeClient client = new VideoChromeClient(fullScreen, container, new View(app), null);
        // The count sits in a one-element array so the anonymous callback can change it.
        final int[] hidden = {0};
        WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0]++;
            }
        };
        View video = new View(app);

        client.onShowCustomView(video, callback);
        assertTrue(client.isCustomViewShowing());
        assertSame(video, fullScreen.getChildAt(0));
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, fullScreen.getVisibility());

        // The second show keeps the first video: the child count stays 1 and the callback has been
        // told once to hide.
        client.onShowCustomView(new View(app), callback);
        assertEquals(1, hidden[0]);
        assertEquals(1, fullScreen.getChildCount());

        // Hiding also calls the callback, so the count reaches 2.
        client.onHideCustomView();
        assertFalse(client.isCustomViewShowing());
        assertEquals(0, fullScreen.getChildCount());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(2, hidden[0]);
    }
}
