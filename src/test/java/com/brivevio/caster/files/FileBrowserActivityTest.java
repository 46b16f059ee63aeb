/*
 * Exercises FileBrowserActivity on Robolectric's external storage, seeded with a Media folder that
 * holds a Sub folder, audio, video and image files, a text file and one nested song. Static
 * helpers open the activity, wait for its worker-loaded lists by idling the main looper, read the
 * first visible text of each row and click a row by that text. Each test navigates from the
 * storage list before checking several things: ordering and filtering, the player started and the
 * app state it fills, the list/grid setting, search, and state restored after recreation.
 */
package com.brivevio.caster.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The storage browser: roots, folders of media files, list/grid, playing a folder in the right player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class FileBrowserActivityTest {

    /**
     * The seeded Media folder, kept so the test can build the absolute paths that the player queue
     * must hold.
     */
    private File music;

    @Before
    public void setUp() throws IOException {
        // Granted before any activity is built, since every test reads external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        music = new File(root, "Media");
        new File(music, "Sub").mkdirs();
        // Three bytes each is enough because rows are checked by name only; notes.txt is the one
        // file the browser must leave out.
        for (String name : new String[]{"b song.mp3", "a song.mp3", "clip.mp4", "pic.jpg", "other.jpg", "notes.txt"}) {
            write(new File(music, name));
        }
        // Lies one level down, so it shows up only in search results, not in the Media listing.
        write(new File(music, "Sub/deep song.mp3"));
    }

    static void write(File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    static void idle() {
        // idleFor advances the looper clock by two seconds, so posts delayed by up to that much
        // also run, not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static FileBrowserActivity open() throws InterruptedException {
        FileBrowserActivity a = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class)).setup().get();
        // the storage roots are listed on a worker thread and delivered on the main thread
        for (int i = 0; i < 50 && rows(a).isEmpty(); i++) {
            // Sleeping gives the worker thread time, and idling then applies its result. After at
            // most 50 rounds of 20 ms, open returns even if the list is still empty, leaving the
            // caller's assertion to fail.
            Thread.sleep(20);
            idle();
        }
        return a;
    }

    /** The texts of the first text view of every row the list shows. */
    static List<String> rows(FileBrowserActivity a) {
        // Rows that are not VISIBLE are skipped. Only rows the RecyclerView has attached as
        // children are read.
        List<String> texts = new ArrayList<>();
        RecyclerView list = shown(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = firstText(list.getChildAt(i));
            if (t != null && list.getChildAt(i).getVisibility() == View.VISIBLE) texts.add(t.getText().toString());
        }
        return texts;
    }

    static RecyclerView shown(FileBrowserActivity a) {
        SlideInRecyclerView slideIn = a.findViewById(R.id.file_browser_recyclerview);
        // Idles first so that a pending change of the shown list finishes before the current
        // RecyclerView is taken.
        idle();
        return slideIn.getCurrentRecyclerView();
    }

    static TextView firstText(View v) {
        // Searches depth-first, so the first visible TextView in child order wins; a row's title
        // must come before its other texts in the layout.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(FileBrowserActivity a, String text) {
        RecyclerView list = shown(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = firstText(list.getChildAt(i));
            if (t != null && text.equals(t.getText().toString())) {
                // The click goes to the row view, not the text. The looper is idled afterwards, so
                // any navigation or activity start has happened when click returns.
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(a));
    }

    private FileBrowserActivity openMediaFolder() throws InterruptedException {
        FileBrowserActivity a = open();
        // The storage list holds a single root, whose row reads robolectric.
        assertEquals("[robolectric]", rows(a).toString());
        click(a, "robolectric");
        assertTrue(rows(a).toString(), rows(a).contains("Media"));
        click(a, "Media");
        return a;
    }

    @Test
    public void listsStorageRootThenFolderWithMediaFilesOnly() throws Exception {
        FileBrowserActivity a = openMediaFolder();
        // folders first, then audio, video and image files by name; other files are left out
        assertEquals("[Sub, a song.mp3, b song.mp3, clip.mp4, other.jpg, pic.jpg]", rows(a).toString());
        // The add-network-device control stays hidden while a local folder is shown.
        assertEquals(View.GONE, a.findViewById(R.id.file_browser_add_network_device).getVisibility());

        // back goes up to the root, then to the storage list
        a.onBackPressed();
        idle();
        assertTrue(rows(a).toString(), rows(a).contains("Media"));
        a.onBackPressed();
        idle();
        assertEquals("[robolectric]", rows(a).toString());
    }

    @Test
    public void playsTheFolderInTheMusicPlayer() throws Exception {
        FileBrowserActivity a = openMediaFolder();
        click(a, "b song.mp3");

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The operation extra is sent as a byte and a folder tap sends 1; the 0 is only the
        // fallback for the read.
        assertEquals((byte) 1, next.getByteExtra("operation", (byte) 0));
        MediaQueries.MediaGroup group = ((ExtendedApp) a.getApplication()).getCurrentGroup();
        // The group holds the two mp3 files of Media in name order. deep song.mp3 sits in Sub and
        // clip.mp4 is video, so neither is queued. Index 1 points at the tapped b song.mp3.
        assertEquals(2, group.items.length);
        assertEquals("a song.mp3", group.items[0].title);
        assertEquals(1, group.index);
        assertEquals(new File(music, "b song.mp3").getAbsolutePath(), group.items[1].path);
    }

    @Test
    public void playsVideoAndOpensImagesInTheViewer() throws Exception {
        FileBrowserActivity a = openMediaFolder();
        click(a, "clip.mp4");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        ExtendedApp app = (ExtendedApp) a.getApplication();
        // The video queue holds just clip.mp4, the only video in the folder, at index 0.
        assertEquals(1, app.getMediaList().length);
        assertEquals(0, app.getVideoIndex());

        click(a, "pic.jpg");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(LocalImageViewerActivity.class.getName(), next.getComponent().getClassName());
        // Index 1, because the gallery gets the folder's two images sorted by name, with other.jpg
        // before pic.jpg.
        assertEquals(1, next.getIntExtra("index", -1));
        assertEquals(2, GalleryState.getInstance().getItems().length);
        assertEquals("other.jpg", GalleryState.getInstance().getItems()[0].name);
    }

    @Test
    public void togglesListAndGridAndKeepsTheChoice() throws Exception {
        FileBrowserActivity a = openMediaFolder();
        // Before the toggle, rows are RelativeLayouts; after it they are CardViews.
        assertTrue(shown(a).getChildAt(0) instanceof android.widget.RelativeLayout);
        a.findViewById(R.id.file_browser_toggle_display).performClick();
        idle();
        // The choice is stored as 2; the 1 passed here is only the fallback if nothing was saved.
        assertEquals(2, new SettingsStore(a).getInt("lfs_files_display_type", 1));
        assertTrue(shown(a).getChildAt(0) instanceof android.support.v7.widget.CardView);
        assertTrue(rows(a).contains("clip.mp4"));
    }

    @Test
    public void searchesTheOpenFolderByFileName() throws Exception {
        FileBrowserActivity a = open();
        // Stays at the storage root rather than Media, so the search must go down two levels to
        // reach deep song.mp3.
        click(a, "robolectric");
        a.findViewById(R.id.activity_search_toggle).performClick();
        idle();
        ((TextView) a.findViewById(R.id.activity_search_term)).setText("SONG");
        // Results arrive asynchronously, so this polls until three rows show or about a second
        // passes. The upper-case SONG shows that matching ignores case.
        for (int i = 0; i < 50 && rows(a).size() < 3; i++) {
            Thread.sleep(20);
            idle();
        }
        // every media file below the open folder whose name holds the term, sub-folders included
        List<String> found = rows(a);
        java.util.Collections.sort(found);
        assertEquals("[a song.mp3, b song.mp3, deep song.mp3]", found.toString());

        // a result plays with the other results as its queue
        click(a, "deep song.mp3");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), next.getComponent().getClassName());
        // All three results form the queue: the two from Media plus the tapped one from Sub.
        assertEquals(3, ((ExtendedApp) a.getApplication()).getCurrentGroup().items.length);
    }

    @Test
    public void aRecreatedBrowserReopensTheFolderItShowed() throws Exception {
        FileBrowserActivity a = open();
        click(a, "robolectric");
        click(a, "Media");
        android.os.Bundle state = new android.os.Bundle();
        // Passing the saved Bundle to setup stands for recreation, so the new activity must
        // rebuild its folder and back stack from that state alone.
        a.onSaveInstanceState(state);
        FileBrowserActivity again = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class)).setup(state).get();
        idle();
        assertEquals("[Sub, a song.mp3, b song.mp3, clip.mp4, other.jpg, pic.jpg]", rows(again).toString());
        // the folder stack came back too: back leads to the storage root
        again.onBackPressed();
        idle();
        assertTrue(rows(again).toString(), rows(again).contains("Media"));
    }
}
