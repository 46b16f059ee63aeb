/*
 * Settings screen that shows its pages in a tabbed view pager. It tells the base activity that it
 * supports casting but has no media, playable queue, top bar or translucent bars. Tabs and pager
 * are set up once: straight from onCreate when storage permission is already granted, otherwise
 * later from onDataReady. A flag stops a second setup. The selected page index is saved with
 * instance state and restored when the activity is recreated.
 */
package com.brivevio.caster.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.tabs.TabIconHelper;
import com.brivevio.caster.ui.util.LockableViewPager;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity
{
    // view vars
    private LockableViewPager viewPager;

    // data vars
    private boolean tabsReady = false;
    /**
     * Page to select when the pager is set up; restored from saved state, defaulting to the first
     * page.
     */
    private int currentPage = 0;

    /**
     * launches the settings activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState)
        {
            // A missing key falls back to page 0. This happens, for example, when state was saved
            // before the pager was ever set up.
            currentPage = savedInstanceState.containsKey("current_page") ? savedInstanceState.getInt("current_page") : 0;
        }

        // Without storage permission, setup waits until the base activity calls onDataReady.
        if (GeneralUtils.hasStoragePermission(this))
        {
            bindSearchListeners();
        }
    }

    @Override
    protected String getWindowTitle()
    {
        return getResources().getString(R.string.settings);
    }

    @Override
    protected boolean isCastEnabled()
    {
        return true;
    }

    @Override
    protected boolean isModeSupported(byte mode)
    {
        return false;
    }

    @Override
    protected byte getCastMode()
    {
        // Fixed cast mode value handed to the base activity.
        return 9;
    }

    @Override
    protected void refreshLayout() { }

    @Override
    protected boolean isMediaAvailable()
    {
        return false;
    }

    @Override
    protected boolean supportsTranslucentBars()
    {
        return false;
    }

    @Override
    protected boolean hasPlayableQueue()
    {
        return false;
    }

    @Override
    protected void onDataReady()
    {
        // Prevents building the adapter and tabs a second time when setup already ran in onCreate.
        if (!tabsReady)
        {
            bindSearchListeners();
        }
    }

    @Override
    protected boolean hasTopBar()
    {
        return false;
    }

    /**
     * configures the tabs and the view pager that hold
     * the settings pages
     */
    private void bindSearchListeners()
    {
        // Set before the view lookups, so setup is not retried from onDataReady even when either
        // view is missing.
        tabsReady = true;

        TabLayout tabLayout = (TabLayout)findViewById(R.id.settings_tabs);
        viewPager = (LockableViewPager)findViewById(R.id.settings_view_pager);
        if ((null != viewPager) && (null != tabLayout))
        {
            Resources r = getResources();
            SettingsPagerAdapter adapter = new SettingsPagerAdapter(this, getResources());

            viewPager.setAdapter(adapter);
            // Jumps to the restored page without animation. The adapter reports one page, so in
            // practice this is page 0.
            viewPager.setCurrentItem(currentPage, false);
            // Keeps one page on each side of the current page alive while it is off screen.
            viewPager.setOffscreenPageLimit(1);

            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabTextColors(
                    ViewUtils.resolveColor(r, R.color.dim_black),
                    ViewUtils.resolveColor(r, R.color.tertiary_black));
            tabLayout.setSelectedTabIndicatorColor(
                    ViewUtils.resolveColor(r, R.color.secondary_black));
            // Creates the tabs from the adapter, with titles taken from its getPageTitle.
            tabLayout.setupWithViewPager(viewPager);

            // get tab icons
            ArrayList<Integer> tabIconIds = new ArrayList<>();

            // One icon, matching the single page the adapter reports.
            tabIconIds.add(R.drawable.vector_settings);

            // assign icons if needed
            TabIconHelper.assignIcons(
                    LayoutInflater.from(this),
                    tabLayout,
                    tabIconIds,
                    ViewUtils.resolveColor(r, R.color.primary_text));
        }
    }

    /**
     * Called when the activity is going to be destroyed but might be recreated in the future.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (null != viewPager)
        {
            // Stored only when the pager was set up; otherwise restore falls back to page 0.
            outState.putInt("current_page", viewPager.getCurrentItem());
        }
    }
}
