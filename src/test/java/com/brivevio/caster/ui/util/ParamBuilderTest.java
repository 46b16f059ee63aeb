/*
 * Builds RelativeLayout params with ParamBuilder's fluent calls and reads back the width, height,
 * rules and margins that the built object carries.
 */
package com.brivevio.caster.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Code-built views (mini player, folder bar) are laid out with ParamBuilder's relative params. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParamBuilderTest {

    @Test
    public void relativeParamsCarrySizeRulesAndMargins() {
        // rel(48) gives a square size, so the checks below expect 48 for both width and height.
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) ParamBuilder.rel(48)
                .alignEnd().centerVertical().marginEnd(16).build();
        assertEquals(48, bar.width);
        assertEquals(48, bar.height);
        assertEquals(RelativeLayout.TRUE, bar.getRules()[RelativeLayout.ALIGN_PARENT_END]);
        assertEquals(RelativeLayout.TRUE, bar.getRules()[RelativeLayout.CENTER_VERTICAL]);
        // The end margin from marginEnd(16) is read back here as rightMargin.
        assertEquals(16, bar.rightMargin);

        View anchor = new View(RuntimeEnvironment.getApplication());
        RelativeLayout.LayoutParams text = (RelativeLayout.LayoutParams) ParamBuilder.rel().fillWrapped()
                .below(anchor).startOf(anchor).margin(4).build();
        // A rule that refers to another view needs that view's id, so building below/startOf must
        // leave the anchor with an id other than NO_ID.
        assertNotEquals(View.NO_ID, anchor.getId());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, text.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, text.height);
        // Both relative rules store the anchor's id, so the two lookups compare against the same
        // value.
        assertEquals(anchor.getId(), text.getRules()[RelativeLayout.BELOW]);
        assertEquals(anchor.getId(), text.getRules()[RelativeLayout.START_OF]);
        // margin(4) covers every side; top and left are the sides sampled.
        assertEquals(4, text.topMargin);
        assertEquals(4, text.leftMargin);
    }
}
