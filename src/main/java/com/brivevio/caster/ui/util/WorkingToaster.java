package com.brivevio.caster.ui.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.slideinviews.SlideInTextView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * utility class used to make toasts for un-known timed load events
 * such as getting data over a rest api.  When the running computation
 * completes, a finished indicator will appear and the toast will then
 * automatically be removed.
 * <p>
 * <b>Basics</b>
 * <p>
 * In order to use this class an activity must be passed to it
 * which contains the relative layout android:id="@+id/activity_root".
 * This is needed in order to insert the toast.
 * <p>
 * The important interfaces worth noting are the {@link WorkingRunnable}
 * and {@link WorkingRunnableEventListener} which are used to define a long
 * running event.
 *
 */
public final class WorkingToaster {

    /// --------------------------------------------------------------------------------------------
    /// Static Methods
    /// --------------------------------------------------------------------------------------------

    /**
     * Makes and maintains a toast
     */
    public static void makeToast(Context context, String text, WorkingRunnable runnable){
        // Does no thread switching. The caller must already be on the UI thread, because views are
        // touched and the completion Handler binds to the calling thread's looper.
        WorkingToaster.doMakeToast(context, text, runnable);
    }

    /**
     * Internal helper method for creating a toast,
     * this method should only run on the UI thread.
     */
    private static void doMakeToast(Context context, String text, WorkingRunnable runnable){
        // A null argument makes the whole call a no-op, and the runnable is then never started.
        // The context must also be an Activity, since it is cast to one below.
        if (context == null || text == null || runnable == null){
            return;
        }

        // Get a reference to the activity root.
        // This cannot be null for the toast to be placed in the activity.
        RelativeLayout activityRoot = (RelativeLayout)((Activity)context).findViewById(R.id.activity_root);
        // The exact-class check also rejects subclasses of RelativeLayout, so the toast is only
        // placed into a plain RelativeLayout root.
        if (activityRoot == null || !activityRoot.getClass().equals(RelativeLayout.class)){
            return;
        }

        // inflate the toast if the toast is not on the activity yet
        LayoutInflater toastLayoutInflater = LayoutInflater.from(context);
        // A container left in the root by an earlier call is found and reused. Only a freshly
        // inflated one is added, at the isNew step below.
        RelativeLayout toastContainer = (RelativeLayout)activityRoot.findViewById(R.id.working_toast_root);
        boolean isNew = false;
        if (toastContainer == null){
            isNew = true;
            // Inflated against the root so the layout params resolve, but not attached yet. It is
            // attached only after its params and colours are set.
            toastContainer =
                    (RelativeLayout)toastLayoutInflater.inflate(R.layout.work_toaster, activityRoot, false);
        }

        // load the resources from the given context
        final Resources resources = context.getResources();

        // text to be set to the toast
        final SlideInTextView toastText =
                (SlideInTextView)toastContainer.findViewById(R.id.working_toast_text);
        if (toastText != null){
            // While working, the toast always shows the "working" string. The caller's text only
            // appears on finish, and only when no message is reported.
            toastText.setText(resources.getString(R.string.working));
            toastText.setTextColor(ToastTheme.DEFAULT.textColor);
        }

        // set the layout params to align on the bottom
        RelativeLayout.LayoutParams toastParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toastParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toastContainer.setLayoutParams(toastParams);

        // set the background color
        RelativeLayout toastDisplayRoot = (RelativeLayout)toastContainer.findViewById(R.id.working_toast_display_root);
        if (toastDisplayRoot != null){
            toastDisplayRoot.setBackgroundColor(ToastTheme.DEFAULT.backgroundColor);
        }

        if (isNew){
            // Adding a container that is already attached would throw, hence the isNew guard.
            activityRoot.addView(toastContainer);
        }

        // animation timings
        final AnimationConfig.Timings ANIM =
                AnimationConfig.getInstance().getTimings();

        // get toast measurements
        toastContainer.measure(RelativeLayout.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is measured unconstrained, so the show animation grows from 0 to the full
        // content height.
        final int measuredHeight = toastContainer.getMeasuredHeight();

        // get a reference to the toast working and the loading finished indicator
        final ProgressBar toastLoadingIndicator = (ProgressBar)activityRoot.findViewById(R.id.working_toast_loading);
        // Both indicators are looked up from the activity root rather than the container, so the
        // first view with each id in the hierarchy is used.
        final IconView toastLoadingFinishedIndicator = (IconView)activityRoot.findViewById(R.id.working_toast_loading_finished);

        // reset the loading indicators, the loading indicator must be visible
        // and the loading finished indicator must not be
        if (toastLoadingIndicator != null){
            // A reused container may still show the previous finish state (spinner faded to alpha
            // 0, finished icon visible), so both are reset here.
            toastLoadingIndicator.setVisibility(View.VISIBLE);
            toastLoadingIndicator.setAlpha(1);
        }

        if (toastLoadingFinishedIndicator != null){
            toastLoadingFinishedIndicator.setVisibility(View.GONE);
        }

        // Must run before the show animation so elevation and tint are in place when the toast
        // appears.
        handleLollipopAssignments(toastContainer, toastLoadingIndicator);

        // show toast
        Animations.height(toastContainer, 0, measuredHeight, null, ANIM.shortDuration, RelativeLayout.LayoutParams.WRAP_CONTENT, ANIM);

        // create a record used to remove associated views against the time stamped removal
        // for accuracy
        final RemoveRecord record = new RemoveRecord(toastContainer, ANIM);

        // listener used for callbacks when the working runnable is done.
        // upon being done the toast will automatically be removed
        ToastWaitTaskEventListener listener = new ToastWaitTaskEventListener() {
            @Override
            public void onFinished(RemoveRecord removeRecord, String msg, boolean isError) {
                // swap the display text
                if (toastText != null){
                    // A null message falls back to the text passed to makeToast.
                    toastText.swapText((msg != null) ? msg : text);
                }

                // swap icons
                if (toastLoadingIndicator != null && toastLoadingFinishedIndicator != null
                        && resources != null){
                    // The error flag only selects the icon: close for an error, accept otherwise.
                    int checkIcon = (isError)
                            ? R.drawable.vector_close_circle
                            : R.drawable.vector_accept_circle;

                    toastLoadingFinishedIndicator.setVectorIcon(checkIcon, ToastTheme.DEFAULT.textColor);

                    // The finished icon is repositioned to 24dp square with a 12dp margin while
                    // the spinner fades out.
                    final int resizeDimens = ScreenUtils.dpToPx(resources, 24);
                    final float marginDimens = ScreenUtils.dpToPx(resources, 12);

                    // transition icons
                    Animations.alpha(toastLoadingIndicator, 1, 0, null, ANIM.shortDuration, ANIM);
                    Animations.repos(toastLoadingFinishedIndicator, marginDimens, marginDimens,
                            0, 0, 0, 0, resizeDimens, resizeDimens,
                            null, ANIM.shortDuration, ANIM);
                }

                // play animation to remove the toast after a delay,
                // if the toast container is not null
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        // Runs ANIM.shortDuration + 1500 ms after finishing (e.g. 200 + 1500 =
                        // 1700 ms), so the icon transition completes and the result stays readable
                        // before the toast collapses from its current height to 0. The Handler is
                        // created inside onFinished, which runs on the UI thread, so this runs
                        // there too.
                        if (removeRecord != null && removeRecord.container != null){
                            Animations.height(removeRecord.container, removeRecord.container.getHeight(),
                                    0, null, removeRecord.ANIM.shortDuration,
                                    0, removeRecord.ANIM);
                        }
                    }
                }, ANIM.shortDuration + 1500);
            }
        };

        // create the task and execute
        ToastWorkingTask task = new ToastWorkingTask(record, new Handler(), listener, runnable);
        // The Handler passed to the task was created on the calling UI thread. The work runs on a
        // new single-thread executor made for each toast, off the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
    }

    /**
     * Assignment method for lollipop only assignments.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) @SuppressLint("NewApi")
    private static void handleLollipopAssignments(View toastContainer, ProgressBar toastLoadingIndicator){
        // The annotations only silence lint; this runtime check keeps the calls off pre-Lollipop
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // setElevation takes pixels, so this is 24px, not 24dp.
            toastContainer.setElevation(24);
            if (toastLoadingIndicator != null){
                ViewUtils.tintProgressBar(toastLoadingIndicator, ToastTheme.DEFAULT.textColor);
            }
        }
    }

    /// --------------------------------------------------------------------------------------------
    /// Classes
    /// --------------------------------------------------------------------------------------------

    /**
     * Background task which runs the working runnable and reports
     * its result back to the UI thread.
     */
    private static final class ToastWorkingTask implements Runnable {

        /// ----------------------------------------------------------------------------------------
        /// Variables
        /// ----------------------------------------------------------------------------------------

        private final RemoveRecord removeRecord;
        private final Handler handler;
        private final ToastWaitTaskEventListener eventListener;
        /**
         * Run on the executor thread; every result is posted back through the handler before any
         * view is touched.
         */
        private final WorkingRunnable runnable;
        private final WorkingRunnableEventListener finishedListener =
                new WorkingRunnableEventListener() {
                    /**
                     * Internal method used to synchronize the task event listener
                     * the UI thread when the work runnable finishes mutating data.
                     *
                     * @param isErrorOrSimilar - used to denote success from error
                     */
                    @Override
                    public void handleFinished(final String message, final boolean isErrorOrSimilar) {
                        // handleFinished can be called from any thread the runnable chooses, so
                        // the UI work is posted to the handler's thread.
                        if (handler != null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (eventListener != null){
                                        eventListener.onFinished(removeRecord, message, isErrorOrSimilar);
                                    }
                                }
                            });
                        }
                    }
                };

        /// ----------------------------------------------------------------------------------------
        /// Constructor
        /// ----------------------------------------------------------------------------------------

        /**
         * Constructor
         *
         * @param removeRecord - structure records.
         * @param handler - handler used to synchronize events with the UI.
         * @param eventListener - the toast task event listener.
         * @param runnable - the pending task running in the background.
         */
        ToastWorkingTask(RemoveRecord removeRecord, Handler handler,
                                ToastWaitTaskEventListener eventListener, WorkingRunnable runnable){
            this.removeRecord = removeRecord;
            this.handler = handler;
            this.eventListener = eventListener;
            this.runnable = runnable;
        }

        /**
         * Overridden run method.
         */
        @Override
        public void run() {
            // The listener must be attached before run(), so the runnable can report completion.
            // If it never calls handleFinished, the toast stays in its working state.
            runnable.onAttachEventListener(finishedListener);
            runnable.run();
        }
    }

    /**
     * Simple interface used to callback to the UI when
     * the work runnable data mutation is done
     */
    private static interface ToastWaitTaskEventListener {

        /**
         * Indicator interface used to denote that the runnable is finished.
         *
         * @param removeRecord - structure records.
         * @param msg - custom message specified by the user
         * @param isErrorOrSimilar - if the finish indicates if an error occured
         */
        void onFinished(RemoveRecord removeRecord, String msg, boolean isErrorOrSimilar);
    }

    /**
     * Runnable interface which a running
     * thread can implement to call back the user
     * with finished event listeners.
     */
    public static interface WorkingRunnable extends Runnable {

        /**
         * Called on the worker thread right before run(). Implementations must keep the listener
         * and call handleFinished once their work is done.
         */
        void onAttachEventListener(WorkingRunnableEventListener eventListener);
    }

    /**
     * The event listener for the runnable interface
     */
    public static interface WorkingRunnableEventListener {
        /**
         * A null message shows the toast's original text. isErrorOrSimilar chooses the error or
         * success icon.
         */
        void handleFinished(String message, boolean isErrorOrSimilar);
    }

    /**
     * Structured class used to provide references to views
     * destined to be removed at some desired time.
     */
    private static final class RemoveRecord {

        /// ----------------------------------------------------------------------------------------
        /// Variables
        /// ----------------------------------------------------------------------------------------

        public final RelativeLayout container;
        /**
         * Timings captured when the toast was shown, and reused for the removal animation.
         */
        public final AnimationConfig.Timings ANIM;

        /// ----------------------------------------------------------------------------------------
        /// Constructor
        /// ----------------------------------------------------------------------------------------

        RemoveRecord(RelativeLayout container, AnimationConfig.Timings animTimings){
            this.container = container;
            this.ANIM = animTimings;
        }
    }
}
