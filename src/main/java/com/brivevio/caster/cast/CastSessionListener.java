package com.brivevio.caster.cast;

import com.google.android.gms.cast.framework.l;
import com.google.android.gms.cast.framework.n;

/**
 * Every callback is empty, so registering this listener receives session events without acting on
 * any of them.
 */
public class CastSessionListener implements n<l> {

    @Override
    public void a(l castSession, int i) {

    }

    @Override
    public void b(l castSession, int i) {

    }

    @Override
    public void c(l castSession, int i) {

    }

    @Override
    public void b(l castSession) {

    }

    @Override
    public void a(l castSession, String s) {

    }

    @Override
    public void a(l castSession, boolean b) {

    }

    @Override
    public void d(l castSession, int i) {

    }

    @Override
    public void a(l castSession) {

    }

    @Override
    public void b(l castSession, String s) {

    }
}
