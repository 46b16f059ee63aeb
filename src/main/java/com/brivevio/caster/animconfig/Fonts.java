/*
 * Loads three Roboto typefaces from the app's assets on first request and keeps them for reuse.
 * Each getter reads its font file only while its field is null, then returns the stored typeface
 * to every later caller, whatever context they pass.
 */
package com.brivevio.caster.animconfig;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

/**
 * load and store shared fonts
 */
public class Fonts {
    private static final Fonts instance = new Fonts();
    private Typeface lightFont;
    private Typeface boldFont;
    private Typeface mediumFont;

    private Fonts() {
    }

    public static synchronized Fonts getInstance() {
        return instance;
    }

    public Typeface getLightFont(final @NonNull Context context) {
        if (lightFont == null) {
            // If the asset cannot be read, createFromAsset throws and the field stays null, so the
            // next call tries to load it again.
            lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        }

        return lightFont;
    }

    public Typeface getBoldFont(final @NonNull Context context) {
        if (boldFont == null) {
            boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        }

        return boldFont;
    }

    public Typeface getMediumFont(final @NonNull Context context) {
        if (mediumFont == null) {
            mediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }

        return mediumFont;
    }
}
