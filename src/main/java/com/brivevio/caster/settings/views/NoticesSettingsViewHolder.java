package com.brivevio.caster.settings.views;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.AppSettingsState;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class NoticesSettingsViewHolder extends BaseViewHolder
{
    private final RelativeLayout root;
    private final RelativeLayout disconnectContainer;
    private final CheckBox disconnectCheckbox;
    private final AppSettingsState settings;

    /**
     * creates the view holder for the notices settings page
     */
    public NoticesSettingsViewHolder(View itemView, AppSettingsState settings)
    {
        super(itemView);
        // The settings_notices root must be a RelativeLayout, or this cast throws
        // ClassCastException. The adapter passes the application object as settings.
        this.root = (RelativeLayout)itemView;
        this.settings = settings;
        this.disconnectContainer = (RelativeLayout)itemView.findViewById(R.id.settings_notices_disconnect_from_tv_container);
        this.disconnectCheckbox = (CheckBox)itemView.findViewById(R.id.settings_notices_disconnect_from_tv_checkbox);
    }

    /**
     * binds the view holder to the layout including the root holder view.
     */
    public void bind(Resources resources)
    {
        if ((null != root) && (null != resources) && (null != settings))
        {
            tintCheckBox(resources);
            // A new store wrapper is made on each call; nothing is cached between bind and clicks.
            final SettingsStore settingsStore = new SettingsStore(settings);

            // check status and set our view accordingly
            boolean disconnect = settingsStore.getString("home_auto_disconnect", "").equals("true");
            // Only the exact string "true" counts as on. Any other value, including a missing key,
            // shows as off.
            disconnectCheckbox.setChecked(disconnect);

            // set click listener
            disconnectContainer.setOnClickListener(disconnectClick);
            // Both the row and the box share one listener, so either toggles the same flag.
            disconnectCheckbox.setOnClickListener(disconnectClick);
        }
    }

    public RelativeLayout getView()
    {
        return root;
    }

    /**
     * if possible, we will tint the check boxes that are
     * contained   in the settings window which will allow
     * us to make them match the application color scheme.
     */
    @TargetApi(21)
    private void tintCheckBox(Resources resources)
    {
        // Tinting needs API 21; older devices keep the default checkbox look.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                (null != disconnectCheckbox) &&
                (null != resources))
        {
            // get tint color
            int tint = ViewUtils.resolveColor(resources, R.color.primary_black);

            // set tint
            disconnectCheckbox.setButtonTintList(ColorStateList.valueOf(tint));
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
     * toggles the auto disconnect setting, saved as a string flag
     */
    private final View.OnClickListener disconnectClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            SettingsStore settingsStore = new SettingsStore(settings);
            // The stored string is the inverse of what the box shows when the listener runs. The
            // box is then flipped to match.
            settingsStore.putString("home_auto_disconnect", disconnectCheckbox.isChecked() ? "false" : "true");
            disconnectCheckbox.setChecked(!disconnectCheckbox.isChecked());
        }
    };
}
