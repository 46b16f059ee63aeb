/*
 * Drives VideoBrowserActivity through Robolectric against a fake MediaStore holding two videos in
 * one "movies" folder, then checks what the screen shows and what it starts. setUp registers the
 * fake store, grants storage permissions and adds the videos. open builds the activity and idles
 * the main looper so the loaded list can appear. addVideo, findText, listItem, idle and open are
 * public static so the player tests can reuse them to tap through the browser. Each test taps
 * views found by text or id and reads results from the started intent, the app object, or the
 * settings and favourites stores.
 */
package com.brivevio.caster.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.FakeMediaStore;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The video browser: folders first, the folder's videos on a tap, a tapped video opens the player with the list as its queue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class VideoBrowserActivityTest {

    /**
     * The shared application object, also cast to ExtendedApp to read the media list and queue
     * that the screen fills.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives each test fresh empty files for the video rows to point at.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        FakeMediaStore store = FakeMediaStore.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clip is 640x360 and 30 s long, while Film is 1920x1080 and an hour long, so the
        // resolution sort has a clear order.
        addVideo(store, 8L, folder.newFile("clip.mp4").getPath(), "Clip", 640, 360, 30_000L);
        addVideo(store, 7L, folder.newFile("film.mp4").getPath(), "Film", 1920, 1080, 3_600_000L);
    }

    public static void addVideo(FakeMediaStore store, long id, String path, String title, int width, int height, long duration) {
        // Builds one MediaStore row; every video gets the same folder, "movies" with bucket id 11,
        // so all of them land in one folder.
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", id, "_data", path, "title", title,
                "_display_name", path.substring(path.lastIndexOf('/') + 1), "duration", duration, "width", width, "height", height,
                "resolution", width + "x" + height, "bucket_display_name", "movies", "bucket_id", 11L, "_size", 1000L,
                "date_added", 1000L, "date_modified", 1000L, "mime_type", "video/mp4");
    }

    public static void idle() {
        // Advances the main looper's clock by 3 seconds, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    public static View findText(View view, String text) {
        // Depth-first search that returns the first shown TextView whose text contains the string,
        // or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View listItem(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // Climbs from a view to the row that is a direct child of a RecyclerView; the view must
        // sit inside one, or the climb runs off the view tree.
        return view;
    }

    /**
     * Robolectric records started activities instead of launching them, so the browser is built
     * here, taken through setup, then idled.
     */
    public static VideoBrowserActivity open() {
        VideoBrowserActivity activity = Robolectric.buildActivity(VideoBrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoBrowserActivity.class)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void folderOpensItsVideosAndATappedVideoOpensThePlayer() {
        VideoBrowserActivity activity = open();
        View root = activity.getWindow().getDecorView();
        View movies = findText(root, "movies");
        assertNotNull("folder card shown", movies);
        // The click goes to the whole row found from the label, as a tap on the card would.
        listItem(movies).performClick();
        idle();
        View clip = findText(root, "clip.mp4");
        assertNotNull("folder's video shown", clip);
        listItem(clip).performClick();
        idle();

        // The intent is only recorded, so it can be inspected here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The player is asked for operation 1.
        assertEquals(1, next.getByteExtra("operation", (byte) 0));
        ExtendedApp ext = (ExtendedApp) app;
        // The app's media list holds both videos of the folder, and the video index points at the
        // tapped clip.
        assertEquals(2, ext.getMediaList().length);
        assertEquals(new File(folder.getRoot(), "clip.mp4").getPath(), ext.getMediaList()[ext.getVideoIndex()].path);
    }

    /** The titles the list shows, top to bottom. */
    static List<String> shownTitles(View view, List<String> into) {
        // Collects only visible title views, and walks every descendant so titles inside nested
        // rows are found.
        if (view.getId() == R.id.media_video_title && view.isShown()) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTitles(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void byResolutionListsTheSharpestVideoFirst() {
        VideoBrowserActivity activity = open();
        // The sort choices are opened first, and resolution is picked only after that.
        activity.findViewById(R.id.videos_toggle_selection_container).performClick();
        activity.findViewById(R.id.videos_sort_selection_resolution).performClick();
        idle();

        List<String> titles = shownTitles(activity.findViewById(R.id.videos_recyclerview), new ArrayList<String>());
        // Film at 1920x1080 must come before clip at 640x360; the title list is the failure
        // message.
        assertTrue(titles.toString(), titles.contains("clip.mp4") && titles.indexOf("film.mp4") < titles.indexOf("clip.mp4"));
    }

    @Test
    public void displayToggleSwitchesToTheListAndIsKept() {
        VideoBrowserActivity activity = open();
        activity.findViewById(R.id.videos_toggle_display).performClick();
        idle();

        // The display choice is saved under "video_display_type", as 1 after one toggle from the
        // default 0.
        assertEquals(1, new SettingsStore(app).getInt("video_display_type", 0));
    }

    @Test
    public void folderOverflowMarksAFavouriteAndQueuesTheFolder() {
        VideoBrowserActivity activity = open();
        // The folder card is found once and reused, and its overflow menu is opened again before
        // each action.
        View card = listItem(findText(activity.getWindow().getDecorView(), "movies"));

        card.findViewById(R.id.media_overflow_button).performClick();
        idle();
        card.findViewById(R.id.media_favourite).performClick();
        idle();
        // Favourites are read back with type 1, and a single entry named after the folder is
        // expected.
        MediaItem[] favourites = FavoritesStore.loadEntries(activity, (byte) 1, false);
        assertEquals(1, favourites.length);
        assertEquals("movies", favourites[0].displayName);

        card.findViewById(R.id.media_overflow_button).performClick();
        idle();
        card.findViewById(R.id.media_add_to_queue).performClick();
        idle();
        // Queuing the folder adds one entry named after it, not one entry per video.
        ArrayList<MediaItem> queue = ((ExtendedApp) app).copyQueue();
        assertEquals(1, queue.size());
        assertEquals("movies", queue.get(0).displayName);
    }
}
