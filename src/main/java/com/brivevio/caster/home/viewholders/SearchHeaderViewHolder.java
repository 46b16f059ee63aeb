/*
 * Binds the search results header card: the search term, a result count, an icon that trades
 * places with a progress spinner, and a checkbox for including online results. bind styles the
 * card, loads animation timings and returns a SearchListener through which the caller pushes later
 * changes to the term, the count and the online state. It returns null when no context is given.
 * Toggling the checkbox, either directly or through its container, reports the new state to the
 * CastingListener as onCastingChanged.
 */
package com.brivevio.caster.home.viewholders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.AnimationConfig.Timings;
import com.brivevio.caster.home.fragment.HomeSearchFragment.CastingListener;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class SearchHeaderViewHolder extends BaseViewHolder {

    private final CardView card;
    private final CheckBox onlineCheckbox;
    private final TextView count;
    private final TextView term;
    private final ProgressBar progress;
    private final ImageView icon;
    /**
     * Kept so that a new icon animation can cancel one that is still running.
     */
    private AnimatorSet animator;
    private Resources resources;
    private Timings queue;
    private CastingListener listener;

    public interface SearchListener {
        void onCountChanged(int numQueued);
        void onTermChanged(String term);
        void onOnlineChanged(boolean isOnline, boolean animated);
    }

    /**
     * Forwards the caller's updates to the private setters, so the caller never touches the views
     * directly.
     */
    private final SearchListener searchListener = new SearchListener() {
        @Override
        public void onOnlineChanged(boolean isOnline, boolean animated) {
            animateIcons(isOnline, animated);
        }

        @Override
        public void onCountChanged(int numQueued) {
            setCount(numQueued);
        }

        @Override
        public void onTermChanged(String term) {
            setTerm(term);
        }
    };

    public SearchHeaderViewHolder(View view) {
        super(view);

        this.card = (CardView) view;
        this.onlineCheckbox = (CheckBox) view.findViewById(R.id.home_search_include_online_results_checkbox);
        this.count = (TextView) view.findViewById(R.id.home_search_header_secondary);
        this.term = (TextView) view.findViewById(R.id.home_search_header_term);
        this.progress = (ProgressBar) view.findViewById(R.id.home_search_searching_indicator);
        this.icon = (ImageView) view.findViewById(R.id.home_search_header_icon);
    }

    /**
     * isChecked sets the checkbox without notifying the listener, because only clicks report
     * changes.
     */
    public SearchListener bind(Context context, boolean isChecked, String term, int numQueuedItems, CastingListener listener) {

        if (context != null) {
            ViewUtils.styleCard(this.card, ScreenUtils.dpToPx(context, 2),
                    Color.WHITE, 2);

            this.resources = context.getResources();
            // Resources are set before setCount, which does nothing while they are null, and
            // animateIcons also needs these timings before it acts.
            this.queue = AnimationConfig.getInstance().getTimings();
            this.card.setCardBackgroundColor(ViewUtils.resolveColor(this.resources, R.color.full_white));
            this.listener = listener;
            this.setTerm(term);
            this.setCount(numQueuedItems);

            final RelativeLayout checkboxContainer = (RelativeLayout) this.card.findViewById(R.id.home_search_include_online_results_container);

            this.onlineCheckbox.setChecked(isChecked);
            this.onlineCheckbox.setOnClickListener(this.checkClickListener);
            // The container's listener flips the checkbox itself, so tapping anywhere in the row
            // toggles it.
            checkboxContainer.setOnClickListener(this.cardClickListener);

            applyTint(this.resources);

            return this.searchListener;
        }

        return null;
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setInitialDisplay(int i) {}

    private void setCount(int numQueuedItems) {
        if (this.count != null && this.resources != null) {
            // A count of zero or below clears the text; for example, 0 shows nothing, while 5
            // fills count_items with "5".
            this.count.setText((numQueuedItems > 0) ?
                    this.resources.getString(R.string.count_items, Integer.toString(numQueuedItems)) : "");
        }
    }

    private void setTerm(String term) {
        // A null or empty term keeps the previously shown term.
        if (this.term != null && term != null && term.length() > 0) {
            this.term.setText(term);
        }
    }

    private void animateIcons(boolean toSearch, boolean animated) {
        if (this.progress != null && this.icon != null && this.queue != null) {
            // Cancelling first stops an older animation from overwriting the translations of the
            // new one.
            if (this.animator != null) {
                this.animator.cancel();
            }

            if (animated) {
                // With toSearch true, the spinner slides down 56dp from above into place while the
                // icon slides 56dp down out of place; false reverses both moves. At a density of 3
                // that distance is 168px. Both views are left visible.
                final int distance = ScreenUtils.dpToPx(this.resources, 56);

                this.animator = new AnimatorSet();
                // The duration is the short timing when an overlay or drawer is present, and
                // otherwise 0, so the change is immediate.
                this.animator.setDuration(this.queue.hasOverlay ||
                        this.queue.hasDrawer ? this.queue.shortDuration : 0);
                this.animator.setInterpolator(new AccelerateDecelerateInterpolator());
                this.icon.setVisibility(View.VISIBLE);
                this.progress.setVisibility(View.VISIBLE);
                this.animator.playTogether(ObjectAnimator.ofFloat(this.progress, View.TRANSLATION_Y,
                        (toSearch) ? -distance : 0, (toSearch) ? 0 : -distance));
                this.animator.playTogether(ObjectAnimator.ofFloat(this.icon, View.TRANSLATION_Y,
                        (toSearch) ? 0 : distance, (toSearch) ? distance : 0));

                this.animator.start();
            } else {
                // Without animation, both offsets are reset and only one of the spinner and the
                // icon is visible.
                this.progress.setTranslationY(0);
                this.icon.setTranslationY(0);
                this.progress.setVisibility((toSearch) ? View.VISIBLE : View.GONE);
                this.icon.setVisibility((toSearch) ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void notifyOnlineChanged(boolean isOnline) {
        if (this.listener != null) {
            this.listener.onCastingChanged(isOnline);
        }
    }

    private final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // By the time this runs, the checkbox has already toggled itself, so its current state
            // is the new one.
            if (onlineCheckbox != null) {
                notifyOnlineChanged(onlineCheckbox.isChecked());
            }
        }
    };

    private final View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onlineCheckbox != null) {
                onlineCheckbox.setChecked(!onlineCheckbox.isChecked());
                notifyOnlineChanged(onlineCheckbox.isChecked());
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    private void applyTint(Resources resources) {
        // Button tint lists exist only from API 21, so older devices keep their default checkbox
        // and spinner colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                this.onlineCheckbox != null && resources != null && this.progress != null) {
            int tintColor = ViewUtils.resolveColor(resources, R.color.primary_text);

            this.onlineCheckbox.setButtonTintList(ColorStateList.valueOf(tintColor));
            ViewUtils.tintProgressBar(this.progress, tintColor);
        }
    }

    @Override
    public void bindInvalidDataSet() {}

}
