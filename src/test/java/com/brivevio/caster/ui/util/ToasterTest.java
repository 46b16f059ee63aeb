/*
 * Exercises Toaster and WorkingToaster against an activity whose content is a RelativeLayout
 * carrying the activity_root id. Each test builds that screen first, calls a toast method, then
 * idles the main looper so posted work and animations run before the view tree is inspected. The
 * tests cover where a toast is placed, how a second toast updates the shown one, the case where no
 * toast is added, and the working toast's path from spinner, through a task on another thread, to
 * its finished state.
 */
package com.brivevio.caster.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** In-app toasts appear at the bottom of activity_root; the working toast runs its task, then shows its result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class ToasterTest {

    /**
     * With plainRoot false the root is an anonymous subclass of RelativeLayout, so it keeps the
     * activity_root id but its class is no longer RelativeLayout itself.
     * noToastWithoutPlainRelativeRoot relies on that difference.
     */
    private static Activity screen(boolean plainRoot) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = plainRoot ? new RelativeLayout(activity) : new RelativeLayout(activity) { };
        root.setId(R.id.activity_root);
        activity.setContentView(root);
        return activity;
    }

    @Test
    public void iconToastShowsTextAtBottom() {
        Activity activity = screen(true);
        Toaster.iconToast(activity, "Added to queue", R.drawable.vector_queue);
        // 500 ms of main-looper time lets the posted toast work and its animation finish before
        // the views are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = activity.findViewById(R.id.toast_text);
        assertNotNull(text);
        assertEquals("Added to queue", text.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toast_icon).getVisibility());
        // The toast is the root's first child, and a RelativeLayout rule pins it to the bottom.
        View toast = ((ViewGroup) activity.findViewById(R.id.activity_root)).getChildAt(0);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) toast.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void nextToastReusesTheShownOne() {
        Activity activity = screen(true);
        Toaster.iconToast(activity, "Added to queue", R.drawable.vector_queue);
        // The second call comes before any idling, and passes 0 as the icon resource.
        Toaster.iconToast(activity, "Removed", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup root = activity.findViewById(R.id.activity_root);
        // The root still holds a single child, so the second toast updated the shown one in place
        // rather than stacking a new one.
        assertEquals(1, root.getChildCount());
        assertEquals("Removed", ((TextView) activity.findViewById(R.id.toast_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.toast_icon).getVisibility()); // no icon given
    }

    @Test
    public void noToastWithoutPlainRelativeRoot() {
        Activity activity = screen(false); // a RelativeLayout subclass as activity_root
        Toaster.iconToast(activity, "x", 0);
        // No idling is needed here: the lookup finds no toast text straight after the call.
        assertNull(activity.findViewById(R.id.toast_text));
    }

    @Test
    public void workingToastRunsTaskThenShowsResult() throws Exception {
        Activity activity = screen(true);
        final Thread[] ranOn = new Thread[1];
        // The runnable stores the listener handed to it through onAttachEventListener and reports
        // completion from run(). Without the handleFinished call the toast would never move on to
        // its finished state.
        WorkingToaster.makeToast(activity, "Added to Watch later", new WorkingToaster.WorkingRunnable() {
            WorkingToaster.WorkingRunnableEventListener listener;
            public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener l) { listener = l; }
            public void run() {
                ranOn[0] = Thread.currentThread();
                listener.handleFinished(null, false);
            }
        });
        View loading = activity.findViewById(R.id.working_toast_loading);
        // The spinner is already visible right after makeToast returns, before the task has run.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Polls for up to about one second (100 × 10 ms) for the task to start on its own thread.
        // The main looper is then idled for 400 ms so the follow-up UI work can play out.
        for (int i = 0; i < 100 && ranOn[0] == null; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(ranOn[0]);
        assertEquals(false, ranOn[0] == Looper.getMainLooper().getThread()); // the task runs off the UI thread
        // the default text is replaced by the caller's one, the spinner fades and the check shows
        assertEquals(View.VISIBLE, activity.findViewById(R.id.working_toast_loading_finished).getVisibility());
        // A spinner alpha of 0 together with a visible check mark shows that the finished state
        // replaced the loading one.
        assertEquals(0f, loading.getAlpha(), 0.01f);
        assertNotNull(findText(activity.findViewById(R.id.working_toast_text), "Added to Watch later"));
    }

    /**
     * Depth-first search of a view subtree for a TextView whose text equals the given string. It
     * returns the first match in child order, or null. It lets the test find the caller's text
     * anywhere under working_toast_text without knowing which child holds it.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
