/*
 * Sends intents to OpenWithHandlerActivity and checks which activity it starts next and what it
 * stores in shared state. Images go into GalleryState. Videos go into the app's media list and
 * video source, and audio into the app's current music group and music source. The handle helper
 * makes each intent explicit, runs the activity through setup and returns the first intent it
 * started, or null if it started nothing.
 */
package com.brivevio.caster.openwith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The share / open-with target: images, videos and audio from other apps open in the matching player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class OpenWithHandlerActivityTest {

    /**
     * The handler writes its results into this application object, so the tests read the media
     * list, sources and group from here.
     */
    private final ExtendedApp app = (ExtendedApp) RuntimeEnvironment.getApplication();

    /**
     * setClass only adds the component. The action, data, type, clip data and extras reach the
     * activity unchanged.
     */
    private Intent handle(Intent intent) {
        intent.setClass(app, OpenWithHandlerActivity.class);
        OpenWithHandlerActivity activity = Robolectric.buildActivity(OpenWithHandlerActivity.class, intent).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void viewedImageOpensTheImageViewer() {
        Intent next = handle(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/images/7"), "image/jpeg"));
        assertEquals(RemoteImageViewerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("launchedViaShare", false));
        // The extra is read with a default of 0, so getting 1 shows the handler set it.
        assertEquals(1, next.getByteExtra("operation", (byte) 0));
        assertEquals(1, GalleryState.getInstance().getItems().length);
        assertEquals(Uri.parse("content://media/images/7"), GalleryState.getInstance().getItems()[0].uri);
    }

    @Test
    public void sharedVideosBecomeTheSharedVideoList() {
        // Three stream uris go in. The ftp one is dropped and the other two are kept, with the
        // file uri still first.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        Uri.parse("file:///sdcard/a.mp4"), Uri.parse("ftp://host/b.mp4"), Uri.parse("http://127.0.0.1/c.mp4"))));
        Intent next = handle(send);
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // A shared video list is marked with source 4, and the shared audio test below expects the
        // same number for the music source.
        assertEquals("shared source", 4, app.getVideoSource());
        assertEquals("an ftp address is not playable", 2, app.getMediaList().length);
        assertEquals("file:///sdcard/a.mp4", app.getMediaList()[0].uri.toString());
    }

    @Test
    public void sharedAudioClipsBecomeTheMusicGroup() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mpeg");
        // Audio arrives as ClipData items instead of EXTRA_STREAM. Each of the two items becomes
        // one entry in the music group.
        ClipData clips = ClipData.newRawUri("song", Uri.parse("content://media/audio/1"));
        clips.addItem(new ClipData.Item(Uri.parse("content://media/audio/2")));
        send.setClipData(clips);
        Intent next = handle(send);
        assertEquals(MusicPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, app.getMusicSource());
        assertEquals(2, app.getCurrentGroup().items.length);
    }

    @Test
    public void otherContentOpensHomeAndNoActionOpensNothing() {
        // A text file falls back to the home screen. A bare intent with no action starts nothing,
        // so handle returns null.
        Intent next = handle(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.txt"), "text/plain"));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(handle(new Intent()));
    }
}
