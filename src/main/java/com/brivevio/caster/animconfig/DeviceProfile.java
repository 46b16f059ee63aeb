/*
 * Holds one tablet flag, read from a boolean resource when init is called; isTablet returns false
 * until init has run.
 */
package com.brivevio.caster.animconfig;

import android.support.annotation.NonNull;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;

/**
 * holds overall device information for app wide use
 */
public class DeviceProfile {
    private static final DeviceProfile instance = new DeviceProfile();

    private boolean isTablet;

    private DeviceProfile() {
    }

    public static synchronized DeviceProfile getInstance() {
        return instance;
    }

    public void init(final @NonNull ExtendedApp app) {
        // Read once per init call. Nothing in this class reads it again later.
        this.isTablet = app.getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isTablet() {
        return isTablet;
    }
}
