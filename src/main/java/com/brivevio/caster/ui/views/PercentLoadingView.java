/*
 * A horizontal layout that pairs a black indeterminate spinner with a bold black percentage label.
 * The constructor builds both children in code and adds the spinner first, so the label sits after
 * it. Callers then pass values through setPercentage, which either shows the number or hides the
 * label.
 */
package com.brivevio.caster.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brivevio.caster.animconfig.Fonts;
import com.brivevio.caster.util.ViewUtils;

/**
 * PercentLoadingView
 *
 * Indeterminate circular progress bar along with text representing the percentage.
 */
public class PercentLoadingView extends LinearLayout {

    /**
     * This is the only child kept as a field; the spinner is not touched after construction.
     */
    private final RobotoText percentage;

    public PercentLoadingView(Context context) {
        this(context, null, 0);
    }

    public PercentLoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        ViewUtils.tintProgressBar(progressBar, Color.BLACK);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        this.percentage = new RobotoText(context);
        this.percentage.setLayoutParams(params);
        this.percentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        this.percentage.setTextColor(Color.BLACK);
        // The label stays hidden until setPercentage gets a positive value.
        this.percentage.setVisibility(View.GONE);

        // In the layout editor preview, font loading is skipped and the label keeps its default
        // typeface.
        if (! this.isInEditMode()) {
            this.percentage.setTypeface(Fonts.getInstance().getBoldFont(this.getContext()));
        }

        this.addView(progressBar);
        this.addView(this.percentage);
    }

    @SuppressLint("SetTextI18n")
    public void setPercentage(final int percentage) {
        // Zero and negative values hide the label. For example, 42 shows "42" with no percent
        // sign, and -5 hides the label.
        if (percentage > 0) {
            this.percentage.setText(Integer.toString(percentage));
            this.percentage.setVisibility(View.VISIBLE);
        } else {
            this.percentage.setVisibility(View.GONE);
        }
    }
}
