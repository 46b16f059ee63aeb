/*
 * Builds a MediaListAdapter over a plain Activity and creates and binds each position directly, as
 * a RecyclerView would, then inspects the holders it returns. Position 0 is a now-playing header,
 * and position n holds items[n - 1], with the holder class chosen by the item's group. The tests
 * check holder types, that a click reports the item index, that a background cover lookup notifies
 * the right row, and that header changes wait half a second so only the last state shows. Each
 * test calls release() on the adapter when it ends.
 */
package com.brivevio.caster.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.viewholders.HQCPPlaylistSlimViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPVideoSlimViewHolder;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediacards.NowPlayingViewHolder;
import com.brivevio.caster.music.holders.MediaThumbViewHolder;
import com.brivevio.caster.videos.holders.VideoViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The video player's up-next list: a now-playing header, then one row per item by its type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MediaListAdapterTest {

    /**
     * Sets only the fields the adapter reads here. group is narrowed to a byte, so values above
     * 127 would wrap; the values used (0, 2, 7, 16) fit.
     */
    private static MediaItem item(int group, String name, String path) {
        MediaItem m = new MediaItem();
        m.group = (byte) group;
        m.displayName = name;
        m.path = path;
        return m;
    }

    /** Creates and binds each row as RecyclerView does, through the adapter's own calls. */
    private static RecyclerView.ViewHolder[] rows(Activity activity, MediaListAdapter adapter) {
        // The parent only serves onCreateViewHolder. Holders are created and bound but never added
        // to it, so no layout pass runs.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        // One holder per adapter position, header included: four items give five rows.
        RecyclerView.ViewHolder[] rows = new RecyclerView.ViewHolder[adapter.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(rows[i], i);
        }
        // Runs anything the binds posted to the main looper within that second before the rows are
        // inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return rows;
    }

    @Test
    public void headerThenRowsByType() {
        // Read access to storage is granted before binding, because binding runs during rows().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaItem current = item(0, "Now showing", "/v/now.mp4");
        MediaItem[] items = {item(0, "Holiday", "/v/a.mp4"), item(2, "Song", "/m/b.mp3"),
                item(7, "Clip", "yt1"), item(16, "Album", "vm1")};
        final List<Integer> clicks = new ArrayList<>();
        // current supplies the header's label, and the click callback collects whatever index a
        // row reports.
        MediaListAdapter adapter = new MediaListAdapter(activity, items, clicks::add, true, current, false);
        RecyclerView.ViewHolder[] rows = rows(activity, adapter);

        assertEquals(5, rows.length);
        RecyclerView.ViewHolder header = rows[0];
        assertTrue(header instanceof NowPlayingViewHolder);
        assertEquals("Now showing", ((TextView) header.itemView.findViewById(R.id.media_header_now_playing_label)).getText().toString());
        assertEquals(activity.getString(R.string.now_playing),
                ((TextView) header.itemView.findViewById(R.id.media_header_now_playing_text)).getText().toString());
        // Rows 1 to 4 follow items 0 to 3: group 0 gives a video row, group 2 a thumbnail row,
        // group 7 a slim video row and group 16 a slim playlist row.
        assertTrue(rows[1] instanceof VideoViewHolder);
        assertTrue(rows[2] instanceof MediaThumbViewHolder);
        assertTrue(rows[3] instanceof HQCPVideoSlimViewHolder);
        assertTrue(rows[4] instanceof HQCPPlaylistSlimViewHolder);

        // a tapped row reports the item's index, not the row's
        rows[1].itemView.performClick();
        // Row 1 holds items[0], so the callback gets 0, one less than the row position.
        assertEquals("[0]", clicks.toString());
        adapter.release();
    }

    @Test
    public void trackCoverLookupRefreshesItsOwnRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaItem[] items = {item(0, "Holiday", "/v/a.mp4"), item(2, "Song", "/m/b.mp3")};
        MediaListAdapter adapter = new MediaListAdapter(activity, items, null, true, items[0], false);
        final List<Integer> changed = new ArrayList<>();
        // Both onItemRangeChanged overloads record the start, so the change counts whether or not
        // it carries a payload.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed.add(positionStart);
            }
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                changed.add(positionStart);
            }
        });
        rows(activity, adapter);
        // the cover is looked up off the UI thread for the track (item 1, row 2), then its row is redrawn
        for (int i = 0; i < 100 && changed.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one change, at row 2: the track is items[1], shifted down one by the header. The
        // video at row 1 gets no notice.
        assertEquals("[2]", changed.toString());
        adapter.release();
    }

    @Test
    public void headerFollowsLastStateWithinHalfASecond() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaItem[] items = {item(0, "Holiday", "/v/a.mp4")};
        MediaListAdapter adapter = new MediaListAdapter(activity, items, null, true, items[0], false);
        // Row 0 is the header. No storage permission is granted in this test, and only the header
        // is inspected.
        RecyclerView.ViewHolder header = rows(activity, adapter)[0];
        android.view.View icon = header.itemView.findViewById(R.id.media_header_now_playing_icon);
        android.view.View buffering = header.itemView.findViewById(R.id.media_header_buffering);
        assertEquals(android.view.View.VISIBLE, icon.getVisibility());
        assertEquals(android.view.View.GONE, buffering.getVisibility());

        // 600 ms is past the half-second wait, so the buffering state has reached the views.
        adapter.updateHeader(true, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(android.view.View.GONE, icon.getVisibility());
        assertEquals(android.view.View.VISIBLE, buffering.getVisibility());

        adapter.updateHeader(false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(android.view.View.VISIBLE, icon.getVisibility());
        assertEquals(android.view.View.GONE, buffering.getVisibility());

        // a change undone within half a second is never shown
        adapter.updateHeader(true, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        adapter.updateHeader(false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(android.view.View.GONE, buffering.getVisibility());
        assertEquals(android.view.View.VISIBLE, icon.getVisibility());
        adapter.release();
    }
}
