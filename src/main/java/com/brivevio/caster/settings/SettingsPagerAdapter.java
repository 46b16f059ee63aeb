package com.brivevio.caster.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.settings.views.GeneralSettingsViewHolder;
import com.brivevio.caster.settings.views.NoticesSettingsViewHolder;

/**
 * adapter used to bind the settings pages to the view pager.
 */
class SettingsPagerAdapter extends PagerAdapter
{
    private final Resources resources;
    private final ExtendedApp app;
    private final LayoutInflater inflater;

    private GeneralSettingsViewHolder generalView;
    private NoticesSettingsViewHolder noticesView;

    /**
     * formats the position returned as the tab name
     */
    @Override
    public CharSequence getPageTitle(int position)
    {
        // Null or empty titles are never returned; unknown positions give "".
        return getTitle(position);
    }

    /**
     * keeps the resources, the application and a layout inflater
     * needed to build the settings pages
     */
    SettingsPagerAdapter(Context context, Resources resources)
    {
        this.resources = resources;
        // The application object must be an ExtendedApp, or this cast throws ClassCastException.
        this.app = (ExtendedApp)context.getApplicationContext();
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * returns the tab name based on the current position in the
     * list of tabs.
     */
    public String getTitle(int position)
    {
        // Without resources, or for a position other than 0 or 1, the title is an empty string.
        if (null != resources)
        {
            switch (position)
            {
                case 0:
                    return resources.getString(R.string.general);
                case 1:
                    return resources.getString(R.string.notices);
                default:
                    break;
            }
        }

        return "";
    }

    /**
     * instantiates the view that needs to be displayed in the view pager
     */
    @Override @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        switch (position)
        {
            case 0:
                // Each page's view holder is cached. The view is inflated, added to the container
                // and bound only on first creation; later calls return the same view.
                if (null == generalView)
                {
                    generalView =
                            new GeneralSettingsViewHolder(
                                    inflater.inflate(R.layout.settings_general, container, false), app);
                    container.addView(generalView.getView());
                    generalView.bind(resources);
                }
                return generalView.getView();
            case 1:
                if (null == noticesView)
                {
                    noticesView =
                            new NoticesSettingsViewHolder(
                                    inflater.inflate(R.layout.settings_notices, container, false),
                                    app);
                    container.addView(noticesView.getView());
                    noticesView.bind(resources);
                }
                return noticesView.getView();
            default:
                // Positions outside 0 and 1 have no page.
                return null;
        }
    }

    /**
     * removes the page view from the container when it is a RelativeLayout.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view)
    {
        // The notices root is a RelativeLayout and is removed. The general root is a ScrollView
        // and fails this test.
        if (view instanceof RelativeLayout)
        {
            collection.removeView((RelativeLayout) view);
        }
    }

    /**
     * returns the total number of tabs involved
     */
    @Override
    public int getCount()
    {
        // Only the general page is shown; position 1 is never requested while the count is 1.
        return 1;
    }

    /**
     * checks if a view matches a specific object, assists
     * with the uniformity.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }
}
