package com.brivevio.caster.cast;

import android.content.Context;

import com.brivevio.caster.animconfig.CastSession;
import com.google.android.gms.cast.framework.d;
import com.google.android.gms.cast.framework.i;
import com.google.android.gms.cast.framework.o;

import java.util.List;

/**
* CastOptionsProvider provides the Cast Options for the cast application.
* */
public class CastOptionsProvider implements i {

    @Override
    public d getCastOptions(final Context context) {
        // Options are rebuilt on every call from CastSession.getAppId(); nothing is cached here.
        return new d.a_2().a(CastSession.getAppId()).a();
    }

    @Override
    public List<o> getAdditionalSessionProviders(final Context context) {
        // Returns null rather than an empty list, so no extra session providers are supplied.
        return null;
    }
}
