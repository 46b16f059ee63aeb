/*
 * Builds favourites cards from HomeMediaAdapter and GroupedMediaAdapter inside a Robolectric
 * Activity, creating and binding rows by hand, then checks the holder class, texts, visibility and
 * the click events the listener records. Native graphics mode makes Bitmap encoding and decoding
 * work on real pixels, which the wide card test needs to size its thumbnail from a real PNG.
 */
package com.brivevio.caster.mediacards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.home.adapters.GroupedMediaAdapter;
import com.brivevio.caster.home.adapters.HomeMediaAdapter;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.List;

/** Favourites cards: one card per item (letter badge, remove) and grouped cards of up to three per type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCardsTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Only the four callbacks the tests assert record an event; the others do nothing.
     */
    private final FavouritesFragment.GroupListener listener = new FavouritesFragment.GroupListener() {
        public void onItemRemoved(MediaItem item) { events.add("removed " + item.displayName); }
        public void onItemClicked(MediaItem item) { events.add("clicked " + item.displayName); }
        public void onItemSelected(int groupIndex, MediaItem item) { events.add("selected " + groupIndex + " " + item.displayName); }
        public void onGroupSelected(int menuId) { events.add("group " + menuId); }
        public void onBackToGroups() { }
        public void onPanelOpened() { }
        public void onGroupsChanged(MediaItem[] changedItems) { }
    };

    /**
     * Every item starts in group 10, and a test changes the group when it needs another card type.
     */
    private static MediaItem item(String name, String secondary) {
        MediaItem m = new MediaItem();
        m.group = 10;
        m.displayName = name;
        m.secondary = secondary;
        return m;
    }

    /**
     * Asks the adapter for the view type at the given position, so the holder class matches that
     * row, then binds it directly with no layout pass. The parent gets a layout manager so the row
     * is inflated inside a RecyclerView set up as it would be on screen.
     */
    private static RecyclerView.ViewHolder row(Activity activity, RecyclerView.Adapter adapter, int position) {
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /**
     * The view with the given id must be a TextView or the cast fails.
     */
    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void singleCardShowsLetterAndRemoves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaTypes.MediaGroup group = new MediaTypes.MediaGroup((byte) 10, new MediaItem[] {item("music videos", "YouTube")});
        HomeMediaAdapter adapter = new HomeMediaAdapter(activity, activity.getResources(), new ImageLoader(activity), group, listener, false);
        assertEquals(2, adapter.getItemCount()); // header, then the card
        RecyclerView.ViewHolder card = row(activity, adapter, 1);
        assertTrue(card instanceof MediaRecordFabViewHolder);
        // The badge is the first letter of "music videos", upper-cased to "M".
        assertEquals("M", text(card, R.id.media_record_thumb_text));
        assertEquals("music videos", text(card, R.id.media_record_title));
        assertEquals("YouTube", text(card, R.id.media_record_secondary));
        // Tapping the card and then its remove button records clicked and removed in that order.
        card.itemView.performClick();
        card.itemView.findViewById(R.id.media_record_remove_button).performClick();
        assertEquals("[clicked music videos, removed music videos]", events.toString());

        // inside favourites the card cannot be removed
        HomeMediaAdapter readOnly = new HomeMediaAdapter(activity, activity.getResources(), new ImageLoader(activity), group, listener, true);
        assertEquals(View.GONE, row(activity, readOnly, 1).itemView.findViewById(R.id.media_record_remove_button).getVisibility());
    }

    @Test
    public void wideCardSizesThumbnailByItsShape() throws Exception {
        // The thumbnail is read from a file path, so the read-storage permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File png = new File(activity.getCacheDir(), "wide.png");
        // A 160 by 90 image has the 16:9 wide shape the card sizes its thumbnail by.
        Bitmap bmp = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        MediaItem video = item("Holiday", null);
        // Group 0 makes the adapter create a wide card holder.
        video.group = 0;
        video.thumb = png.getPath();
        video.duration = "3:10";
        MediaTypes.MediaGroup group = new MediaTypes.MediaGroup((byte) 0, new MediaItem[] {video});
        HomeMediaAdapter adapter = new HomeMediaAdapter(activity, activity.getResources(), new ImageLoader(activity), group, listener, false);
        RecyclerView.ViewHolder card = row(activity, adapter, 1);
        assertTrue(card instanceof MediaRecordWideViewHolder);
        // Waits about one second in 10 ms steps, draining the main looper each time, so the
        // thumbnail load can finish and its result be applied.
        for (int i = 0; i < 100; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        Resources res = activity.getResources();
        View thumb = card.itemView.findViewById(R.id.media_record_thumb);
        // The expected size is the focused wide dimension times 0.7, rounded, so a 200 px
        // dimension would give 140 px.
        assertEquals(Math.round(res.getDimension(R.dimen.material_image_wide_height_focused) * 0.7f), thumb.getLayoutParams().height);
        assertEquals(Math.round(res.getDimension(R.dimen.material_image_wide_width_focused) * 0.7f), thumb.getLayoutParams().width);
        assertEquals("3:10", text(card, R.id.media_record_length));
        // The item has no secondary text, so that line is hidden.
        assertEquals(View.GONE, card.itemView.findViewById(R.id.media_record_secondary).getVisibility());
    }

    @Test
    public void groupedCardShowsCountAndEntries() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources res = activity.getResources();
        // With two items the second entry shows and the third stays hidden.
        MediaTypes.MediaGroup group = new MediaTypes.MediaGroup((byte) 10, new MediaItem[] {item("Gaming", null), item("News", "Daily")});
        GroupedMediaAdapter adapter = new GroupedMediaAdapter(activity, new ImageLoader(activity), new MediaTypes.MediaGroup[] {group}, listener);
        RecyclerView.ViewHolder card = row(activity, adapter, 0);
        assertTrue(card instanceof MediaRecordsIconViewHolder);
        assertEquals(com.brivevio.caster.util.MediaTypes.getTitle(res, (byte) 10), text(card, R.id.media_records_header_title));
        // The count is passed to the string resource as the text "2".
        assertEquals(res.getString(R.string.count_items, "2"), text(card, R.id.media_records_header_secondary));
        assertEquals(res.getString(R.string.edit), text(card, R.id.media_records_header_more_button));
        assertEquals("Gaming", text(card, R.id.media_records_first_item_title));
        // The first item has no secondary text, so its secondary line is hidden.
        assertEquals(View.GONE, card.itemView.findViewById(R.id.media_records_first_item_secondary).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.media_records_second_item_container).getVisibility());
        assertEquals(View.GONE, card.itemView.findViewById(R.id.media_records_third_item_container).getVisibility());

        card.itemView.findViewById(R.id.media_records_second_item_container).performClick();
        card.itemView.findViewById(R.id.media_records_header_container).performClick();
        // Tapping the second entry reports group index 0 and that item, then tapping the header
        // reports group 0.
        assertEquals("[selected 0 News, group 0]", events.toString());
        // Runs any work the clicks posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
