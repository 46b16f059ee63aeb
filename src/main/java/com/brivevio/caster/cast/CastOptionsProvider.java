/*
 * Supplies the Cast framework with its options: the receiver application id comes from the app's
 * own CastSession.getAppId(), and no extra session providers are added.
 */
package com.brivevio.caster.cast;

import android.content.Context;

import com.brivevio.caster.animconfig.CastSession;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
* CastOptionsProvider provides the Cast Options for the cast application.
* */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(final Context context) {
        // Only the receiver id is set, so every other cast setting keeps the builder default.
        return new CastOptions.Builder().setReceiverApplicationId(CastSession.getAppId()).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(final Context context) {
        return null;
    }
}
