// Stand-in for the support library mediarouter-v7 28.0.0 (com.android.support:mediarouter-v7, not served here):
// only the members the app calls, as plain views and dialogs that show. No route other than the phone itself
// is ever found. Its mr_* strings and mediaRoute* attrs are in res/values/stubs_mediarouter.xml.
package android.support.v7.app;

import android.support.annotation.NonNull;

public class MediaRouteDialogFactory {
    private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

    public MediaRouteDialogFactory() {
    }

    @NonNull
    public static MediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    @NonNull
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    @NonNull
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
