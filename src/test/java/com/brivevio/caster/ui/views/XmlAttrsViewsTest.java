/*
 * Builds IconView and RobotoText from Robolectric attribute sets, standing in for inflated
 * layouts. It checks that iconName picks the drawable and robotoFont picks the typeface from the
 * shared Fonts instance.
 */
package com.brivevio.caster.ui.views;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.util.AttributeSet;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.Fonts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Icons and Roboto text take their look from layout attributes (iconName, robotoFont). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class XmlAttrsViewsTest {

    @Test
    public void iconNameAndFontComeFromLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet search = Robolectric.buildAttributeSet().addAttribute(R.attr.iconName, "1").build();
        assertNotNull(new IconView(activity, search).getDrawable());
        // An iconName of -1 leaves the view with no drawable, while 1 above gives one.
        AttributeSet none = Robolectric.buildAttributeSet().addAttribute(R.attr.iconName, "-1").build();
        assertNull(new IconView(activity, none).getDrawable());

        AttributeSet bold = Robolectric.buildAttributeSet().addAttribute(R.attr.robotoFont, "1").build();
        // assertSame proves the view takes the typeface object held by Fonts rather than a copy. A
        // null attribute set falls back to the light font.
        assertSame(Fonts.getInstance().getBoldFont(activity), new RobotoText(activity, bold).getTypeface());
        assertSame(Fonts.getInstance().getLightFont(activity), new RobotoText(activity, null).getTypeface());
    }
}
