// Stand-in for the support library mediarouter-v7 28.0.0 (com.android.support:mediarouter-v7, not served here):
// only the members the app calls, as plain views and dialogs that show. No route other than the phone itself
// is ever found. Its mr_* strings and mediaRoute* attrs are in res/values/stubs_mediarouter.xml.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Controller of the selected route: a play/pause button (id mr_control_playback_ctrl) and the stop
 * (android.R.id.button1) and disconnect (android.R.id.button2) buttons.
 */
public class MediaRouteControllerDialog extends AlertDialog {

    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        final Context ctx = getContext();
        final LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        final ImageButton playback = new ImageButton(ctx);
        final int playbackId = resourceId(ctx, "mr_control_playback_ctrl", "id");
        if (playbackId != 0) playback.setId(playbackId);
        final int playText = resourceId(ctx, "mr_controller_play", "string");
        if (playText != 0) playback.setContentDescription(ctx.getText(playText));
        content.addView(playback);
        setView(content);
        final DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        setButton(BUTTON_POSITIVE, text(ctx, "mr_controller_stop", "Stop casting"), dismiss);
        setButton(BUTTON_NEGATIVE, text(ctx, "mr_controller_disconnect", "Disconnect"), dismiss);
    }

    private static int resourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static CharSequence text(Context context, String name, String fallback) {
        final int id = resourceId(context, name, "string");
        return id != 0 ? context.getText(id) : fallback;
    }
}
