/*
 * Drives the device-discovery header card. bindSearch sets the circular progress and decides from
 * DeviceManager whether the search is over; showResult then writes the number of devices found and
 * animates the restart button in. Clicking restart switches the title back to searching, notifies
 * the retry callback and animates the button and sub label out. bindSearch must run first: it
 * stores the resources and callback that showResult and onClick need.
 */
package com.brivevio.caster.files.holder;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.brivevio.caster.R;
import com.brivevio.caster.files.adapter.FileListAdapter;
import com.brivevio.caster.localnetwork.discovery.DeviceManager;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.ProgressCircleIconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder that drives the animated device-discovery header.
 */
public class DeviceSearchViewHolder extends BaseViewHolder implements View.OnClickListener {
    private ProgressCircleIconView progressIcon;
    private IconView restartIcon;
    private RobotoText titleLabel;
    private RobotoText subLabel;
    /**
     * Last value passed to showResult; bindSearch compares its interfaceChanged flag against it.
     */
    private boolean searchFinished;
    private FileListAdapter.ItemActionListener retryCallback;
    /**
     * Null until bindSearch runs; while null, showResult changes neither labels nor animation.
     */
    private Resources resources;

    public DeviceSearchViewHolder(View v) {
        super(v);

        CardView card = (CardView) v;

        progressIcon = (ProgressCircleIconView) card.findViewById(R.id.device_searching_anim_icon);
        restartIcon = (IconView) card.findViewById(R.id.device_searching_restart);
        titleLabel = (RobotoText) card.findViewById(R.id.device_searching_label);
        subLabel = (RobotoText) card.findViewById(R.id.device_searching_secondary_label);

        restartIcon.setOnClickListener(this);
    }

    /**
     * Binds the search progress and result.
     *
     * @param res needed for accessing string resources
     * @param sweepAngle progress value, divided by {@code deviceCount}
     * @param deviceCount divisor for the progress value
     * @param interfaceChanged true if the search has finished
     * @param retry notified when the restart button is clicked
     */
    public void bindSearch(final Resources res, final int sweepAngle, final int deviceCount, final boolean interfaceChanged, final FileListAdapter.ItemActionListener retry) {
        resources = res;
        retryCallback = retry;
        titleLabel.setAllCaps(false);
        // Calls showResult only when the finished state changes, so the reveal animation does not
        // restart on every rebind with the same flag.
        if (searchFinished != interfaceChanged) {
            showResult(interfaceChanged);
        }

        progressIcon.setCircleBackgroundColor(ViewUtils.resolveColor(res, R.color.primary_light_blue));
        progressIcon.setProgressColor(ViewUtils.resolveColor(res, R.color.positive_light_blue));
        // Float division, so 90 over 4 gives 22.5; a deviceCount of zero yields infinity or NaN
        // rather than throwing.
        progressIcon.setProgress((float)sweepAngle / deviceCount);

        final DeviceManager bm = DeviceManager.getInstance();
        // Inactive means the network is lost and no Wi-Fi search is running.
        final boolean inactive = bm.getNetworkLost() && !bm.getWifiSearching();
        // Runs whatever happened above, so the final searchFinished value comes from DeviceManager
        // state.
        showResult(inactive);
    }

    /**
     * Records whether the search finished and, when it did, shows the number of
     * devices found and animates the restart button in.
     *
     * @param showRetry true if the retry button should be shown
     */
    private void showResult(final boolean showRetry) {
        searchFinished = showRetry;
        if (searchFinished) {
            // show device count
            final int count = DeviceManager.getInstance().getItemCount();
            // Guards the string lookup below; the text is set only after bindSearch has supplied
            // resources.
            if (resources != null) {
                titleLabel.setText(R.string.finished_search);
                // A count of 0 or 1 uses fixed strings; any other count, such as 5, is formatted
                // into count_devices_found as "5".
                if (count == 0) {
                    subLabel.setText(R.string.no_devices_found);
                }
                else if (count == 1) {
                    subLabel.setText(R.string.one_device_found);
                }
                else {
                    subLabel.setText(resources.getString(R.string.count_devices_found, Integer.toString(count)));
                }

                // Over 300 ms scales the restart icon from 0 to full size and fades the sub label
                // in; each call with a finished search starts it again from zero.
                final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
                anim.setDuration(300);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        final float fraction = animation.getAnimatedFraction();
                        restartIcon.setScaleX(fraction);
                        restartIcon.setScaleY(fraction);
                        subLabel.setAlpha(fraction);
                    }
                });
                anim.start();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Does nothing until bindSearch has stored a callback.
        if (retryCallback != null) {
            titleLabel.setText(R.string.searching_local_network);
            retryCallback.onActionCleared();

            // The reverse of the reveal animation: icon scale and sub label alpha run from 1 down
            // to 0. searchFinished is left unchanged.
            final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    final float fraction = animation.getAnimatedFraction();
                    restartIcon.setScaleX(1 - fraction);
                    restartIcon.setScaleY(1 - fraction);
                    subLabel.setAlpha(1 - fraction);
                }
            });
            anim.start();
        }
    }
}
