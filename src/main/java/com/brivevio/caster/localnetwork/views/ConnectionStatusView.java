/*
 * Compound status widget that inflates its own layout and switches between a loading state, shown
 * by a progress bar, and a result state, shown by a green or red icon. The text line under them is
 * set by the caller.
 */
package com.brivevio.caster.localnetwork.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.CircleIconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.util.ViewUtils;

/**
 * View that houses fetch progress and or an action result.
 * <p>
 */
public class ConnectionStatusView extends RelativeLayout {

    @NonNull
    private final ProgressBar loadingBar;
    @NonNull
    private final CircleIconView resultIcon;
    @NonNull
    private final RobotoText statusText;

    public ConnectionStatusView(Context context) {
        this(context, null, 0);
    }

    public ConnectionStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectionStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated with attachToRoot false and then added by hand, so the layout's root becomes
        // this view's only child. That root must be a RelativeLayout for the cast to succeed, and
        // the three children are looked up inside it before it is added.
        RelativeLayout containerView = (RelativeLayout)LayoutInflater.from(context)
                .inflate(R.layout.connection_status_view, this, false);
        this.loadingBar = containerView.findViewById(R.id.connection_status_loading);
        this.resultIcon = containerView.findViewById(R.id.connection_status_result);
        this.statusText = containerView.findViewById(R.id.connection_status_text);
        this.addView(containerView);
    }

    public void setText(@StringRes int string) {
        statusText.setText(string);
    }

    /**
     * Swaps the icon for the progress bar and leaves the current text as it is, so callers set the
     * text separately.
     */
    public void showLoading() {
        resultIcon.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Success picks the green background with the accept icon, failure the red background with the
     * cancel icon. The same call replaces the text and hides the progress bar.
     */
    public void showResult(boolean success, @StringRes int string) {
        resultIcon.setCircleBackgroundColor(ViewUtils.resolveColor(getResources(),
                success ? R.color.primary_green : R.color.primary_red));
        resultIcon.setVectorIcon(success ? R.drawable.vector_accept : R.drawable.vector_cancel, -1);
        statusText.setText(string);
        loadingBar.setVisibility(View.GONE);
        resultIcon.setVisibility(View.VISIBLE);
    }
}
