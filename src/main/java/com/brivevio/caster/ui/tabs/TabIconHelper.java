/*
 * Replaces every tab of a TabLayout with a custom view inflated from a layout. Each custom view
 * gets the icon at the same list index, tinted with the given color, and primary-colored text. The
 * single static method does nothing unless there is exactly one icon per tab.
 */
package com.brivevio.caster.ui.tabs;

import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ViewUtils;

import java.util.ArrayList;

public class TabIconHelper {

    public static void assignIcons(LayoutInflater inflater, TabLayout tabLayout, ArrayList<Integer> icons, int iconColor) {

        final int count = tabLayout.getTabCount();
        final int iconCount = icons.size();

        // Nothing happens when there are no tabs, when the list length differs from the tab count
        // (for example 3 tabs and 2 icons), or when there is no inflater.
        if (count > 0 && count == iconCount && inflater != null) {

            VectorDrawableCompat icon = null;

            for (int i = 0; i < count; i++) {
                final TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {

                    // The tab layout is passed only for layout parameters; setCustomView below
                    // attaches the view.
                    RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.custom_tab, tabLayout, false);
                    IconView actualIcon = (IconView) container.findViewById(android.R.id.icon);
                    TextView text = (TextView) container.findViewById(android.R.id.text1);

                    if (actualIcon != null) {
                        icon = actualIcon.setVectorIcon(icons.get(i), iconColor);
                        actualIcon.setBackgroundResource(R.drawable.custom_tab_icon_bg);
                    }

                    if (text != null) {
                        text.setTextColor(ViewUtils.resolveColor(inflater.getContext().getResources(), R.color.primary_text));
                    }

                    tab.setCustomView(container);

                    if (icon != null) {
                        tab.setIcon(icon);
                    }

                }

            }

        }

    }

}
