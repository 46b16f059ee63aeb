/*
 * Inflates one gallery grid tile inside a Robolectric activity, binds it three times with
 * different photos and loaders, and taps its favourite button and its body. Every listener
 * callback appends a short line to events, so a single string comparison checks both which
 * callbacks fired and their order. The thumb height is read back from the layout params after each
 * bind, and the last bind, which has no loader, checks that the tile is hidden.
 */
package com.brivevio.caster.viewholders;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.gallery.GalleryAdapter;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.util.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Gallery grid tiles size the thumbnail by the image's shape and toggle the favourite, reporting the state before the tap. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MediaImageGridViewHolderTest {

    /**
     * Each callback adds one entry, and List.toString renders them as "[a, b, ...]", which is the
     * exact form compared at the end of the test.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * All three onItemClick overloads record the same "open" text, so the assertion holds
     * whichever overload the tile calls. Overflow changes record nothing.
     */
    private final GalleryAdapter.ViewHolderListener listener = new GalleryAdapter.ViewHolderListener() {
        public void onImageShown(int position) { events.add("shown " + position); }
        public void onItemClick(int position) { events.add("open " + position); }
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds) { events.add("open " + position); }
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds, BaseViewHolder.TransitionReadyListener l) { events.add("open " + position); }
        // The byte action is concatenated as its decimal value, so action 0 reads "favourite 0 4".
        public void onActionClick(byte action, int position) { events.add("favourite " + action + " " + position); }
        public void onOverflowStateChange(boolean isOverflowing, int position) { }
    };

    @Test
    public void tileSizesThumbAndTogglesFavourite() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = LayoutInflater.from(activity).inflate(R.layout.media_image_grid_view_holder, new FrameLayout(activity), false);
        // 240 is the tile width the thumb is sized from, and both height assertions below depend
        // on it.
        MediaImageGridViewHolder tile = new MediaImageGridViewHolder(view, 240);
        tile.setInitialDisplay(0);
        View favourite = view.findViewById(R.id.media_image_favourite_button);
        // A click here that recorded anything would break the expected list, which has to begin
        // with "shown 4".
        favourite.performClick(); // not bound yet: ignored

        UnifiedListItem photo = new UnifiedListItem();
        photo.displayText = "beach.jpg";
        photo.width = 1600;
        photo.height = 900;
        // Binding at position 4 is what produces the first event, "shown 4".
        tile.bindData(new ImageLoader(activity), 4, photo, false, listener);
        // A 1600×900 photo at width 240 gives 240 × 900 / 1600 = 135 for the thumb height.
        assertEquals(135, view.findViewById(R.id.media_image_thumb).getLayoutParams().height);
        assertEquals("beach.jpg", ((TextView) view.findViewById(R.id.media_image_title)).getText().toString());

        favourite.performClick();
        favourite.performClick();
        view.performClick();
        // The expected order is the bind's shown event, the two favourite taps (action 0, then
        // action 1), and the tile click reporting open.
        assertEquals("[shown 4, favourite 0 4, favourite 1 4, open 4]", events.toString());

        // a square-ish picture gets a square thumb; no data hides the tile
        photo.width = 1000;
        photo.height = 950;
        // Scaling by the ratio would give 240 × 950 / 1000 = 228, but the test expects 240, which
        // equals the width.
        tile.bindData(new ImageLoader(activity), 5, photo, true, listener);
        assertEquals(240, view.findViewById(R.id.media_image_thumb).getLayoutParams().height);
        // A null loader makes the whole tile INVISIBLE instead of binding it.
        tile.bindData(null, 6, photo, false, listener);
        assertEquals(View.INVISIBLE, view.getVisibility());
    }
}
