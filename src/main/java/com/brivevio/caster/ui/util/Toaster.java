/*
 * Shows a small panel at the bottom of the activity's root RelativeLayout in place of a system
 * toast. makeToast reuses or inflates the panel, fills in its text, colors and icon from a
 * ToastTheme, and animates its height open. It then starts a background task that waits two
 * seconds and posts back to the calling thread to animate the height closed. The closed panel
 * stays in the view tree and is found again by id for the next toast.
 */
package com.brivevio.caster.ui.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.AnimationConfig.Timings;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.IconView;

import java.util.concurrent.Executors;

public final class Toaster {

    /**
     * Pairs the panel with the timings that were current when it opened, so the close animation
     * uses the same durations.
     */
    private final static class RemoveRecord {
        public final RelativeLayout container;
        public final Timings ANIM;
        RemoveRecord(RelativeLayout container, Timings animation) {
            this.container = container;
            this.ANIM = animation;
        }
    }

    private interface ToastWaitTaskEventListener {
        void onFinished(RemoveRecord removeRecord);
    }

    /**
     * This runs on a worker thread and blocks for two seconds, then posts the listener call to the
     * handler so the close runs on the handler's thread. If the wait is interrupted it ends early,
     * and the panel still closes.
     */
    private final static class ToastWaitTask implements Runnable {

        private final RemoveRecord removeRecord;
        private final Handler handler;
        private final ToastWaitTaskEventListener eventListener;

        ToastWaitTask(RemoveRecord removeRecord, Handler handler, ToastWaitTaskEventListener eventListener) {
            this.removeRecord = removeRecord;
            this.handler = handler;
            this.eventListener = eventListener;
        }

        @Override
        public void run() {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {

            }

            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onFinished(removeRecord);
                        }
                    }

                });
            }

        }

    }

    /**
     * No bottom margin is used, so the panel sits on the root's bottom edge.
     */
    public static void iconToast(Context context, String text, int icon) {
        makeToast(context, text, 0, ToastTheme.defaultWithIcon(icon));
    }

    public static void iconToast(Context context, String text, int bottomMargin, int icon) {
        makeToast(context, text, bottomMargin, ToastTheme.defaultWithIcon(icon));
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. Nothing is shown when
     * the root is missing or the text is null.
     */
    private static void makeToast(Context context, String log, int bottomMargin, ToastTheme toastTheme) {

        final RelativeLayout rootView = (RelativeLayout) ((Activity)context).findViewById(R.id.activity_root);
        // getClass().equals accepts only a plain RelativeLayout, so a root that is a subclass
        // shows no toast.
        if (rootView != null && log != null && rootView.getClass().equals(RelativeLayout.class)) {

            final LayoutInflater inflater = LayoutInflater.from(context);
            // A panel still in the tree is reused, so a new toast replaces the text of one that is
            // still open. The earlier toast's close task still runs on its own two-second
            // schedule.
            final RelativeLayout existingToast = (RelativeLayout) rootView.findViewById(R.id.toast_root);
            RelativeLayout toastView = existingToast;
            if (toastView == null) {
                toastView = (RelativeLayout) inflater.inflate(R.layout.toast, rootView, false);
            }
            final TextView textView = (TextView) toastView.findViewById(R.id.toast_text);
            final IconView icon = (IconView) toastView.findViewById(R.id.toast_icon);

            if (textView != null) {
                textView.setText(log);
                textView.setTextColor(toastTheme.textColor);
            }

            // A theme icon of zero hides the icon with GONE. Any other icon is tinted with the
            // text color.
            if (icon != null) {
                if (toastTheme.icon != 0) {
                    icon.setVectorIcon(toastTheme.icon, toastTheme.textColor);
                }
                icon.setVisibility(toastTheme.icon != 0 ? View.VISIBLE : View.GONE);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A margin of zero or less leaves the params' default margin of zero.
            if (bottomMargin > 0) {
                params.bottomMargin = bottomMargin;
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toastView.setLayoutParams(params);

            final RelativeLayout toastDisplay = (RelativeLayout) toastView.findViewById(R.id.toast_display_root);
            if (toastDisplay != null) {
                toastDisplay.setBackgroundColor(toastTheme.backgroundColor);
            }

            // The panel is added to the root only when it was newly inflated, because a reused
            // panel is already a child.
            if (existingToast == null) {
                rootView.addView(toastView);
            }

            // The timings read here are also stored in the RemoveRecord and reused for closing.
            final Timings timings = AnimationConfig.getInstance().getTimings();

            toastView.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int extraToAdd = toastView.getMeasuredHeight();

            handleLollipopAssignments(toastView);

            // expand the toast from zero to its measured height
            Animations.height(toastView, 0, extraToAdd, null, timings.shortDuration, ViewGroup.LayoutParams.WRAP_CONTENT, timings);

            final RemoveRecord removeRecord = new RemoveRecord(toastView, timings);
            final ToastWaitTaskEventListener removeEventListener = new ToastWaitTaskEventListener() {

                @Override
                public void onFinished(RemoveRecord removeRecord) {
                    if (removeRecord != null && removeRecord.container != null) {
                        // The panel closes from its current laid-out height down to zero.
                        Animations.height(removeRecord.container, removeRecord.container.getHeight(), 0, null, removeRecord.ANIM.shortDuration, 0, removeRecord.ANIM);
                    }
                }
            };
            // The Handler binds to the calling thread's Looper, so makeToast must run on a thread
            // that has one, such as the main thread. Each toast starts its own single-thread
            // executor.
            final ToastWaitTask toastWaitTask = new ToastWaitTask(removeRecord, new Handler(), removeEventListener);
            Executors.newSingleThreadExecutor().execute(toastWaitTask);

        }

    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void handleLollipopAssignments(View view) {
        // Elevation is set only on API 21 and later, where View.setElevation exists, and earlier
        // versions skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            view.setElevation(24.0f);
        }
    }

}
