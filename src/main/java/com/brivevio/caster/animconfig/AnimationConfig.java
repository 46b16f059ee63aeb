/*
 * Holds one shared set of animation timings, read from the platform's short, medium and long
 * animation-time resources, along with two app setting flags. timings stays null until load is
 * called. Each load replaces the whole object, so a Timings reference taken earlier keeps its old
 * values.
 */
package com.brivevio.caster.animconfig;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.brivevio.caster.base.ExtendedApp;

/**
 * single source to hold animation timings
 */
public class AnimationConfig {
    private static final AnimationConfig instance = new AnimationConfig();

    /**
     * Null until load runs, so callers of getTimings must handle null.
     */
    private Timings timings;

    private AnimationConfig() {
    }

    public static synchronized AnimationConfig getInstance() {
        return instance;
    }

    public Timings getTimings() {
        return timings;
    }

    public void load(final @NonNull Context context) {
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        final Resources res = context.getResources();

        timings = new Timings();
        // The durations are in milliseconds, as the platform defines these resources.
        timings.shortDuration = res.getInteger(android.R.integer.config_shortAnimTime);
        timings.mediumDuration = res.getInteger(android.R.integer.config_mediumAnimTime);
        timings.longDuration = res.getInteger(android.R.integer.config_longAnimTime);
        timings.hasDrawer = app.isSettingEnabled(102);
        timings.hasOverlay = app.isSettingEnabled(103);
    }

    /**
     * contains animation config values
     */
    public static final class Timings {
        public int shortDuration;
        public int mediumDuration;
        public int longDuration;

        public boolean hasDrawer;
        public boolean hasOverlay;

        public boolean isEnabled() {
            // True when either setting flag is set; the durations play no part in this.
            return hasOverlay || hasDrawer;
        }
    }
}
