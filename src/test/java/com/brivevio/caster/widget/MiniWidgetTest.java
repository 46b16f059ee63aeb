/*
 * Tests MiniWidget through Robolectric's shadow AppWidgetManager: a widget is created with the
 * widget_mini layout and its built view is read back. The shared PlaybackState2 instance is reset
 * before each test, so a title or subtitle set in one test does not show in the other. One test
 * sets a title and URL, checks both texts, then clicks the next button and checks the last
 * broadcast. The other checks the texts when nothing has been set.
 */
package com.brivevio.caster.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.receivers.RemoteControlReceiver;
import com.brivevio.caster.notification.PlaybackState2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The home-screen widget shows what is playing and sends its buttons to RemoteControlReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MiniWidgetTest {

    @Before
    public void clear() {
        PlaybackState2.getInstance().reset();
    }

    @Test
    public void showsNowPlayingAndSendsItsButtonsToTheReceiver() {
        PlaybackState2.getInstance().setTitle("Song");
        // The value given to setUrl is what the widget shows as its subtitle.
        PlaybackState2.getInstance().setUrl("Artist");
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget makes a widget of this provider with the given layout and returns its id;
        // getViewFor returns the view built for that id.
        int id = shadowOf(manager).createWidget(MiniWidget.class, R.layout.widget_mini);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Song", ((TextView) widget.findViewById(R.id.widget_mini_title)).getText().toString());
        assertEquals("Artist", ((TextView) widget.findViewById(R.id.widget_mini_subtitle)).getText().toString());

        // The last recorded broadcast is taken to be the click's. It must carry the
        // MEDIA_ACTION_NEXT action and name RemoteControlReceiver as its component.
        widget.findViewById(R.id.widget_mini_next).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent next = sent.get(sent.size() - 1);
        assertEquals("com.brivevio.caster.base.MEDIA_ACTION_NEXT", next.getAction());
        assertEquals(RemoteControlReceiver.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withNothingPlayingTheTitleSaysNowPlaying() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(MiniWidget.class, R.layout.widget_mini));
        // After the reset, with no title set, the title shows the now_playing string and the
        // subtitle is empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.now_playing),
                ((TextView) widget.findViewById(R.id.widget_mini_title)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.widget_mini_subtitle)).getText().length() == 0);
    }
}
