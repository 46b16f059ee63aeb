/*
 * Drives GalleryBrowserActivity over a fake MediaStore holding two JPEGs in one album named trip,
 * taken at 100 and 300. The tests tap the album and then a photo, and follow the intent into the
 * image viewer. They also switch the sort to date and toggle a photo's favourite button while
 * reading FavoritesStore. Views are found by their text with helpers from
 * VideoBrowserActivityTest, and the main looper is idled after each action so that loading and
 * clicks take effect.
 */
package com.brivevio.caster.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.FakeMediaStore;
import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.videos.VideoBrowserActivityTest;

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

/** The gallery: albums first, the album's photos on a tap, a tapped photo opens the viewer on that photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class GalleryBrowserActivityTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The store is registered before any activity is built, so the activities' queries read
        // these rows.
        FakeMediaStore store = FakeMediaStore.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // newFile creates real empty files, so the stored _data paths point at files that exist.
        addImage(store, 1L, folder.newFile("beach.jpg"), 100L);
        addImage(store, 2L, folder.newFile("hill.jpg"), 300L);
    }

    static void addImage(FakeMediaStore store, long id, File file, long taken) {
        // Both images share bucket id 12 and the name trip, so they form one album. The id sets
        // the size, and taken sets all three date columns.
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", id, "_data", file.getPath(), "title", file.getName(),
                "_display_name", file.getName(), "width", 100, "height", 80, "bucket_display_name", "trip", "bucket_id", 12L,
                "_size", 1000L * id, "date_added", taken, "date_modified", taken, "datetaken", taken, "mime_type", "image/jpeg",
                "orientation", 0);
    }

    static void idle() {
        // Advances the main looper clock by three seconds, so delayed work runs as well as work
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void albumOpensItsPhotosAndATappedPhotoOpensTheViewerOnIt() {
        GalleryBrowserActivity gallery = Robolectric.buildActivity(GalleryBrowserActivity.class,
                new Intent(app, GalleryBrowserActivity.class)).setup().get();
        idle();
        View root = gallery.getWindow().getDecorView();
        View album = VideoBrowserActivityTest.findText(root, "trip");
        assertNotNull("album shown", album);
        VideoBrowserActivityTest.listItem(album).performClick();
        idle();
        View photo = VideoBrowserActivityTest.findText(root, "hill.jpg");
        assertNotNull("album's photo shown", photo);
        VideoBrowserActivityTest.listItem(photo).performClick();
        idle();

        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(LocalImageViewerActivity.class.getName(), next.getComponent().getClassName());
        // Building the viewer from the started intent checks what the viewer receives, not just
        // which activity was named.
        LocalImageViewerActivity viewer = Robolectric.buildActivity(LocalImageViewerActivity.class, next).setup().get();
        idle();
        ViewPager pager = viewer.findViewById(R.id.image_viewer_pager);
        // Two pages, because the viewer gets both photos of the album, not only the tapped one.
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens at the index carried by the intent.
        assertEquals(next.getIntExtra("index", -1), pager.getCurrentItem());
    }

    static List<String> shownTitles(View view, List<String> into) {
        // Only shown views with the title id count, collected depth-first, so the list follows
        // view-tree order.
        if (view.getId() == R.id.media_image_title && view.isShown()) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTitles(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void byDateListsTheNewestPhotoFirst() {
        GalleryBrowserActivity gallery = Robolectric.buildActivity(GalleryBrowserActivity.class,
                new Intent(app, GalleryBrowserActivity.class)).setup().get();
        idle();
        // The date sort is picked only after the selection toggle has been clicked.
        gallery.findViewById(R.id.gallery_toggle_selection_container).performClick();
        gallery.findViewById(R.id.gallery_sort_selection_date).performClick();
        idle();

        List<String> titles = shownTitles(gallery.findViewById(R.id.gallery_recycler_view), new ArrayList<String>());
        // hill.jpg, taken at 300, must come before beach.jpg, taken at 100.
        assertTrue(titles.toString(), titles.contains("beach.jpg") && titles.indexOf("hill.jpg") < titles.indexOf("beach.jpg"));
    }

    @Test
    public void favouriteButtonKeepsAPhotoAmongTheFavourites() {
        GalleryBrowserActivity gallery = Robolectric.buildActivity(GalleryBrowserActivity.class,
                new Intent(app, GalleryBrowserActivity.class)).setup().get();
        idle();
        View root = gallery.getWindow().getDecorView();
        VideoBrowserActivityTest.listItem(VideoBrowserActivityTest.findText(root, "trip")).performClick();
        idle();
        View photo = VideoBrowserActivityTest.listItem(VideoBrowserActivityTest.findText(root, "hill.jpg"));

        // The same photo view is clicked twice, so the button toggles: the first click adds the
        // file's path to the favourites and the second removes it.
        photo.findViewById(R.id.media_image_favourite_button).performClick();
        idle();
        // Read straight from FavoritesStore, so the click must have saved the entry by the time
        // the looper is idle.
        MediaItem[] favourites = FavoritesStore.loadEntries(gallery, (byte) 17, false);
        assertEquals(1, favourites.length);
        assertEquals(new File(folder.getRoot(), "hill.jpg").getPath(), favourites[0].path);

        photo.findViewById(R.id.media_image_favourite_button).performClick();
        idle();
        assertEquals(0, FavoritesStore.loadEntries(gallery, (byte) 17, false).length);
    }
}
