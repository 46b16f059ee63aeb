// Stand-in for the support library mediarouter-v7 28.0.0 (com.android.support:mediarouter-v7, not served here):
// only the members the app calls, as plain views and dialogs that show. No route other than the phone itself
// is ever found. Its mr_* strings and mediaRoute* attrs are in res/values/stubs_mediarouter.xml.
package android.support.v7.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Shows the device chooser, which never finds a device. */
public class MediaRouteChooserDialogFragment extends DialogFragment {

    public MediaRouteChooserDialogFragment() {
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle("Cast to")
                .setMessage("No devices found")
                .create();
    }
}
