/*
 * Colors a TabLayout from an AppTheme. Unselected tab text gets the secondary color, while
 * selected text, the indicator and the icons assigned through TabIconHelper get the primary color.
 * Two built-in subclasses preset the header fields for the default and video looks.
 */
package com.brivevio.caster.ui.theme;

import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;

import com.brivevio.caster.ui.tabs.TabIconHelper;

import java.util.ArrayList;

public class ThemeUtil {

    private static final AppTheme DEFAULT_THEME = new DefaultTheme();
    private static final AppTheme VIDEO_THEME = new VideoTheme();

    public static void applySchemeToTabs(TabLayout tabLayout, ArrayList<Integer> icons, AppTheme theme) {

        tabLayout.setTabTextColors(theme.getSecondary(), theme.getPrimary());
        tabLayout.setSelectedTabIndicatorColor(theme.getPrimary());
        TabIconHelper.assignIcons(LayoutInflater.from(tabLayout.getContext()), tabLayout, icons, theme.getPrimary());

    }


    /**
     * Dark header text is set here, so getPrimary and getSecondary return the dark variants.
     */
    private static class DefaultTheme extends AppTheme {

        DefaultTheme() {
            setHeaderBackground(0xff000000);
            setHeaderDarkText(true);
            setLightStatusBar(true);
        }

    }

    private static class VideoTheme extends AppTheme {

        VideoTheme() {
            setHeaderBackground(0xff424242);
            setHeaderDarkText(false);
            setLightStatusBar(false);
        }

    }

}
