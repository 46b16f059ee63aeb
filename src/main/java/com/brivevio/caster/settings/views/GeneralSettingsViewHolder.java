/*
 * View holder for the general settings page. It looks up each option's row and checkbox; bind
 * copies the app's stored settings into the checkboxes and attaches one click listener per option
 * to both the row and its checkbox. Each listener flips the stored setting and then sets the
 * checkbox from the flipped stored value, so the widget always follows storage. Complex animations
 * lock simple animations on, and options that need API 21 are hidden on older devices. Listeners
 * are attached only by bind, so it must run after construction.
 */
package com.brivevio.caster.settings.views;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class GeneralSettingsViewHolder extends BaseViewHolder
{
    private final ScrollView scrollView;
    /**
     * Every setting is read through isSettingEnabled and written through setSetting, using the
     * numeric key matching each checkbox.
     */
    private final ExtendedApp app;
    private final RelativeLayout forcePortraitContainer;
    private final CheckBox forcePortraitCheckbox;
    private final RelativeLayout widgetContainer;
    private final CheckBox widgetCheckbox;
    private final RelativeLayout widgetActivitiesContainer;
    private final CheckBox widgetActivitiesCheckbox;
    private final RelativeLayout adjustStatusContainer;
    private final CheckBox adjustStatusCheckbox;
    private final RelativeLayout animationSimpleContainer;
    private final CheckBox animationSimpleCheckbox;
    private final RelativeLayout animationComplexContainer;
    private final CheckBox animationComplexCheckbox;
    private final RelativeLayout transitionContainer;
    private final CheckBox transitionCheckbox;
    private final RelativeLayout summariesContainer;
    private final CheckBox summariesCheckbox;

    /**
     * creates the view holder for the general settings page
     */
    public GeneralSettingsViewHolder(View itemView, ExtendedApp app)
    {
        super(itemView);
        // The root is cast from itemView, so the inflated layout's root must be a ScrollView.
        this.scrollView = (ScrollView)itemView;
        this.app = app;
        // Each option has a clickable row container and a checkbox inside it; bind gives both the
        // same listener.
        this.forcePortraitContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_force_portrait_container);
        this.forcePortraitCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_force_portrait_checkbox);
        this.widgetContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_now_playing_widget_container);
        this.widgetCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_now_playing_widget_checkbox);
        this.widgetActivitiesContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_now_playing_widget_in_activities_container);
        this.widgetActivitiesCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_now_playing_widget_in_activities_checkbox);
        this.adjustStatusContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_adjust_status_container);
        this.adjustStatusCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_adjust_status_checkbox);
        this.animationSimpleContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_animation_simple_container);
        this.animationSimpleCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_animation_simple_checkbox);
        this.animationComplexContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_animation_complex_container);
        this.animationComplexCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_animation_complex_checkbox);
        this.transitionContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_animation_transition_container);
        this.transitionCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_animation_transition_checkbox);
        this.summariesContainer = (RelativeLayout)itemView.findViewById(R.id.settings_general_disable_content_summaries_container);
        this.summariesCheckbox = (CheckBox)itemView.findViewById(R.id.settings_general_disable_content_summaries_checkbox);
    }

    /**
     * binds the view holder to the layout including the root holder view.
     */
    public void bind(Resources resources)
    {
        // When the root or app is null, nothing is bound: checkboxes stay unset and get no
        // listeners.
        if ((null != scrollView) && (null != app))
        {
            // Tinting runs first, so checkboxes already have the app colour when their state is
            // set.
            tintCheckBoxes(resources);

            // set listeners
            widgetContainer.setOnClickListener(widgetClick);
            // Putting the listener on both row and checkbox lets a tap anywhere on the row toggle
            // the option.
            widgetCheckbox.setOnClickListener(widgetClick);
            widgetCheckbox.setChecked(
                    app.isSettingEnabled(101));
            widgetActivitiesContainer.setOnClickListener(widgetActivitiesClick);
            widgetActivitiesCheckbox.setOnClickListener(widgetActivitiesClick);
            widgetActivitiesCheckbox.setChecked(
                    app.isSettingEnabled(106));
            animationSimpleContainer.setOnClickListener(animationSimpleClick);
            animationSimpleCheckbox.setOnClickListener(animationSimpleClick);

            // animation simple
            if (app.isSettingEnabled(103))
            {
                // if complex is enabled we always make sure that simple is checked.
                animationSimpleCheckbox.setEnabled(false);
                // Shows simple as on whatever its own stored value is. Disabling blocks taps on
                // the checkbox itself; row taps still reach the listener, which checks setting 103
                // itself.
                animationSimpleCheckbox.setChecked(true);
            }
            else
            {
                animationSimpleCheckbox.setEnabled(true);
                // With complex off, the checkbox shows the stored simple setting and accepts taps.
                animationSimpleCheckbox.setChecked(
                        app.isSettingEnabled(102));
            }

            animationComplexContainer.setOnClickListener(animationComplexClick);
            animationComplexCheckbox.setOnClickListener(animationComplexClick);
            animationComplexCheckbox.setChecked(
                    app.isSettingEnabled(103));
            summariesContainer.setOnClickListener(summariesClick);
            summariesCheckbox.setOnClickListener(summariesClick);
            summariesCheckbox.setChecked(
                    app.isSettingEnabled(107));
            forcePortraitContainer.setOnClickListener(portraitClick);
            forcePortraitCheckbox.setOnClickListener(portraitClick);
            forcePortraitCheckbox.setChecked(
                    app.isSettingEnabled(109));

            // Tint lists and the status and transition options are bound only from API 21. On
            // older versions these two rows and the complex animation row are hidden, and status
            // and transition never get listeners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                adjustStatusContainer.setOnClickListener(adjustStatusClick);
                adjustStatusCheckbox.setOnClickListener(adjustStatusClick);
                adjustStatusCheckbox.setChecked(
                        app.isSettingEnabled(105));

                transitionContainer.setOnClickListener(transitionClick);
                transitionCheckbox.setOnClickListener(transitionClick);
                transitionCheckbox.setChecked(
                        app.isSettingEnabled(104));
            }
            else
            {
                // The complex animation row already has its listener from above; hiding it keeps
                // it out of reach.
                animationComplexContainer.setVisibility(View.GONE);
                transitionContainer.setVisibility(View.GONE);
                adjustStatusContainer.setVisibility(View.GONE);
            }

            // When the isTablet boolean resource is true, only the force-portrait checkbox is
            // hidden.
            if (app.getResources().getBoolean(R.bool.isTablet))
            {
                forcePortraitCheckbox.setVisibility(View.GONE);
            }
        }
    }

    public View getView()
    {
        // Returns the root that the pager adapter adds to its container.
        return scrollView;
    }

    /**
     * if possible, we will tint the check boxes that are
     * contained in the settings window which will allow
     * us to make them match the application color scheme.
     */
    @TargetApi(21)
    private void tintCheckBoxes(Resources resources)
    {
        // setButtonTintList exists only from API 21, hence the version check alongside the
        // annotation.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                (null != widgetCheckbox) &&
                (null != animationSimpleCheckbox) &&
                (null != animationComplexCheckbox) &&
                (null != transitionCheckbox))
        {
            // One colour state list is shared by all eight checkboxes.
            ColorStateList colorStateList =
                    ColorStateList.valueOf(
                            ViewUtils.resolveColor(resources, R.color.primary_black));

            widgetCheckbox.setButtonTintList(colorStateList);
            animationSimpleCheckbox.setButtonTintList(colorStateList);
            animationComplexCheckbox.setButtonTintList(colorStateList);
            transitionCheckbox.setButtonTintList(colorStateList);
            adjustStatusCheckbox.setButtonTintList(colorStateList);
            widgetActivitiesCheckbox.setButtonTintList(colorStateList);
            forcePortraitCheckbox.setButtonTintList(colorStateList);
            summariesCheckbox.setButtonTintList(colorStateList);
        }
    }

    @Override
    public void bindInvalidDataSet() { }

    @Override
    public void destroy() { }

    @Override
    public void setInitialDisplay(int type) { }

    @Override
    public boolean useRipple()
    {
        return false;
    }

    /**
     * toggles the now playing widget setting.
     */
    private final View.OnClickListener widgetClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ((null != scrollView) && (null != app))
            {
                // Reads the stored value, not the checkbox, because a tap on the checkbox has
                // already toggled it. Example with the setting off: a checkbox tap shows the box
                // checked, the listener stores on and sets it checked again. A row tap leaves the
                // box unchanged, then the same store-and-set makes it checked.
                boolean enabled = app.isSettingEnabled(101);
                app.setSetting(app, 101, !enabled);
                widgetCheckbox.setChecked(!enabled);
            }
        }
    };

    /**
     * toggles showing the now playing widget in activities.
     */
    private final View.OnClickListener widgetActivitiesClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ((null != scrollView) && (null != app))
            {
                // Same read, flip, store, then set pattern as the widget option; this one reflects
                // setting 106.
                boolean enabled = app.isSettingEnabled(106);
                app.setSetting(app, 106, !enabled);
                widgetActivitiesCheckbox.setChecked(!enabled);
            }
        }
    };

    /**
     * toggles simple animations, unless complex animations are enabled.
     */
    private final View.OnClickListener animationSimpleClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Ignored while complex animations (setting 103) are on. This also covers row taps,
            // which the disabled checkbox does not block.
            if ((null != scrollView) && (null != app) && !app.isSettingEnabled(103))
            {
                boolean enabled = app.isSettingEnabled(102);
                app.setSetting(app, 102, !enabled);
                animationSimpleCheckbox.setChecked(!enabled);
            }
        }
    };

    /**
     * enables or disables complex animations and makes sure the simple
     * ones are enabled and locked while complex ones are on.
     */
    private final View.OnClickListener animationComplexClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ((null != scrollView) && (null != app))
            {
                // Flips the complex setting first; the branch below uses the value from before the
                // flip.
                boolean enabled = app.isSettingEnabled(103);
                app.setSetting(app, 103, !enabled);
                animationComplexCheckbox.setChecked(!enabled);

                // Turning complex on also stores simple as on and locks its checkbox. Turning
                // complex off only unlocks it, leaving simple checked and stored as on.
                if (!enabled)
                {
                    animationSimpleCheckbox.setChecked(true);
                    app.setSetting(app, 102, true);
                    animationSimpleCheckbox.setEnabled(false);
                }
                else
                {
                    animationSimpleCheckbox.setEnabled(true);
                }
            }
        }
    };

    /**
     * toggles the transition animations setting.
     */
    private final View.OnClickListener transitionClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ((null != scrollView) && (null != app))
            {
                boolean enabled = app.isSettingEnabled(104);
                // Same read, flip, store, then set pattern; this one reflects setting 104.
                app.setSetting(app, 104, !enabled);
                transitionCheckbox.setChecked(!enabled);
            }
        }
    };

    /**
     * toggles the adjust status setting.
     */
    private final View.OnClickListener adjustStatusClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ((null != scrollView) && (null != app))
            {
                boolean enabled = app.isSettingEnabled(105);
                // Same pattern for setting 105; only bound from API 21.
                app.setSetting(app, 105, !enabled);
                adjustStatusCheckbox.setChecked(!enabled);
            }
        }
    };

    /**
     * enables or disables the app from being forced to stay in portrait mode.  on tablets
     * the checkbox is hidden
     */
    private final View.OnClickListener portraitClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ((null != scrollView) && (null != app))
            {
                boolean enabled = app.isSettingEnabled(109);
                // Same pattern for setting 109. On tablets the checkbox is hidden, but the row
                // keeps this listener.
                app.setSetting(app, 109, !enabled);
                forcePortraitCheckbox.setChecked(!enabled);
            }
        }
    };

    /**
     * toggles the disable content summaries setting
     */
    private final View.OnClickListener summariesClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ((null != scrollView) && (null != app))
            {
                boolean enabled = app.isSettingEnabled(107);
                // Same pattern for setting 107, the content summaries option.
                app.setSetting(app, 107, !enabled);
                summariesCheckbox.setChecked(!enabled);
            }
        }
    };
}
