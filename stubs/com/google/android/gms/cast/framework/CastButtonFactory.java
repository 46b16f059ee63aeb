// Stand-in for Google Cast (com.google.android.gms:play-services-cast / play-services-cast-framework; the
// support-library 16.x line is not served, 18.x needs AndroidX): only the members the app calls. There is no
// cast device: the cast state is always NO_DEVICES_AVAILABLE (1) and there is never a session.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    /** The button keeps its own dialog factory; there are no cast routes to select. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
        CastContext.getSharedInstance(context);
    }
}
