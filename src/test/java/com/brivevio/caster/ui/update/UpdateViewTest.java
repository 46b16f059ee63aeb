/*
 * Checks that an UpdateView shown in a real activity passes clicks on its download and cancel
 * buttons to the registered listener in click order. It also checks that a click made before any
 * listener is set adds nothing.
 */
package com.brivevio.caster.ui.update;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The update prompt forwards Download and Cancel to its listener, and drops clicks with none set. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class UpdateViewTest {

    @Test
    public void buttonsReachListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateView prompt = new UpdateView(activity);
        activity.setContentView(prompt);
        final List<String> events = new ArrayList<>();
        // The click must go through without a listener and must leave no trace in the event list.
        prompt.findViewById(R.id.update_view_download_button).performClick(); // no listener yet
        prompt.setUpdateViewEventListener(new UpdateView.UpdateViewEventListener() {
            public void onDownload() { events.add("download"); }
            public void onCancel() { events.add("cancel"); }
        });
        prompt.findViewById(R.id.update_view_download_button).performClick();
        prompt.findViewById(R.id.update_view_cancel_button).performClick();
        // The string compares both order and count, so the early click that had no listener must
        // have added nothing.
        assertEquals("[download, cancel]", events.toString());
    }
}
