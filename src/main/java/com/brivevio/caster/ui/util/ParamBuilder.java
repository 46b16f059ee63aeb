/*
 * Fluent builder for LinearLayout or RelativeLayout layout parameters with margins and placement
 * settings. Start with lin or one of the static rel factories, which choose the layout kind and
 * the size. The chained setters record margins, flags and anchor view ids, and build creates a new
 * params object of the matching kind from that state. A builder can be built more than once, and
 * each build returns a separate object.
 */
package com.brivevio.caster.ui.util;

import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ParamBuilder {

    /**
     * These hold the same values as the platform MATCH_PARENT and WRAP_CONTENT; spec maps them to
     * those constants explicitly.
     */
    public static final int MATCH = -1;
    public static final int WRAP = -2;

    private int marginLeft, marginRight, marginTop, marginBottom;
    /**
     * The flags are only ever set to true, so a reused builder keeps every flag set earlier.
     */
    private boolean alignEnd, alignStart, alignBottom, centerVertical;
    /**
     * Zero means no anchor, and build adds no rule for that id.
     */
    private int endOfViewId, startOfViewId, belowViewId;

    private boolean isLinear;
    /**
     * A value of zero or more is used for both width and height and overrides widthSpec and
     * heightSpec; a negative value means the two specs are used.
     */
    private int size = -1;
    private int widthSpec;
    private int heightSpec;

    public ParamBuilder() {
        super();
        endOfViewId = 0;
        startOfViewId = 0;
        belowViewId = 0;
    }

    /**
     * The value takes effect only when it is zero or more; for example, lin(48) builds 48 by 48
     * pixels. Both specs are reset to zero.
     */
    public ParamBuilder lin(int wrapMatch) {
        isLinear = true;
        size = wrapMatch;
        widthSpec = 0;
        heightSpec = 0;
        return this;
    }

    /**
     * size is reset to -1 so that build reads width and height, each passed through spec.
     */
    public ParamBuilder lin(int width, int height) {
        isLinear = true;
        size = -1;
        widthSpec = width;
        heightSpec = height;
        return this;
    }

    /**
     * size stays -1 and both specs stay zero, so build gives zero width and height unless a later
     * wrapped, fillWrapped or of call sets the specs.
     */
    public static ParamBuilder rel() {
        ParamBuilder builder = new ParamBuilder();
        builder.isLinear = false;
        return builder;
    }

    public static ParamBuilder rel(int wrapMatch) {
        ParamBuilder builder = new ParamBuilder();
        builder.isLinear = false;
        builder.size = wrapMatch;
        builder.widthSpec = 0;
        builder.heightSpec = 0;
        return builder;
    }

    public static ParamBuilder rel(int width, int height) {
        ParamBuilder builder = new ParamBuilder();
        builder.isLinear = false;
        builder.size = -1;
        builder.widthSpec = width;
        builder.heightSpec = height;
        return builder;
    }

    /**
     * This changes only the specs, so it has an effect only while size is negative.
     */
    public ParamBuilder wrapped() {
        widthSpec = WRAP;
        heightSpec = WRAP;
        return this;
    }

    public ParamBuilder fillWrapped() {
        widthSpec = MATCH;
        heightSpec = WRAP;
        return this;
    }

    /**
     * One rule sets both dimensions; for example, of(WRAP) wraps content both ways and of(100)
     * gives 100 by 100 pixels.
     */
    public ParamBuilder of(int widthAndHeightRule) {
        widthSpec = widthAndHeightRule;
        heightSpec = widthAndHeightRule;
        return this;
    }

    public ParamBuilder margin(int margin) {
        marginLeft = margin;
        marginBottom = margin;
        marginRight = margin;
        marginTop = margin;
        return this;
    }

    /**
     * The value is stored as the left margin, and build writes it to leftMargin.
     */
    public ParamBuilder marginStart(int margin) {
        marginLeft = margin;
        return this;
    }

    public ParamBuilder marginEnd(int margin) {
        marginRight = margin;
        return this;
    }

    public ParamBuilder marginTop(int margin) {
        marginTop = margin;
        return this;
    }

    public ParamBuilder marginBottom(int margin) {
        marginBottom = margin;
        return this;
    }

    public ParamBuilder centerVertical() {
        centerVertical = true;
        return this;
    }

    public ParamBuilder alignEnd() {
        alignEnd = true;
        return this;
    }

    public ParamBuilder alignStart() {
        alignStart = true;
        return this;
    }

    public ParamBuilder alignBottom() {
        alignBottom = true;
        return this;
    }

    /**
     * An anchor view without an id is given a generated one, so the relative rule has a non-zero
     * id to refer to. This modifies the anchor view itself.
     */
    private void idCheck(@NonNull View view) {
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
    }

    public ParamBuilder endOf(@NonNull View view) {
        idCheck(view);
        endOfViewId = view.getId();
        return this;
    }

    public ParamBuilder startOf(@NonNull View view) {
        idCheck(view);
        startOfViewId = view.getId();
        return this;
    }

    public ParamBuilder below(@NonNull View view) {
        idCheck(view);
        belowViewId = view.getId();
        return this;
    }

    /**
     * Creates a params object of the chosen layout kind, applies the placement settings for that
     * kind, and then copies all four margins onto it.
     */
    public ViewGroup.LayoutParams build() {

        ViewGroup.MarginLayoutParams params;

        if (isLinear) {
            // Each dimension is size when size is zero or more, and otherwise its spec mapped
            // through spec; for example, rel(MATCH, WRAP) gives MATCH_PARENT width and
            // WRAP_CONTENT height.
            final LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(size >= 0 ? size : spec(widthSpec), size >= 0 ? size : spec(heightSpec));
            params = linearParams;

            if (centerVertical) {
                linearParams.gravity = linearParams.gravity & Gravity.CENTER_VERTICAL;
            }

            if (alignEnd) {
                linearParams.gravity = linearParams.gravity & Gravity.END;
            }

            if (alignStart) {
                linearParams.gravity = linearParams.gravity & Gravity.START;
            }

            if (alignBottom) {
                linearParams.gravity = linearParams.gravity & Gravity.BOTTOM;
            }

        } else {
            // In this branch the flags become centering and parent-alignment rules, and each
            // non-zero anchor id becomes an END_OF, START_OF or BELOW rule.
            final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(size >= 0 ? size : spec(widthSpec), size >= 0 ? size : spec(heightSpec));
            params = relativeParams;

            if (centerVertical) {
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            if (alignEnd) {
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }

            if (alignBottom) {
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            if (endOfViewId != 0) {
                relativeParams.addRule(RelativeLayout.END_OF, endOfViewId);
            }

            if (startOfViewId != 0) {
                relativeParams.addRule(RelativeLayout.START_OF, startOfViewId);
            }

            if (belowViewId != 0) {
                relativeParams.addRule(RelativeLayout.BELOW, belowViewId);
            }

        }

        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        params.topMargin = marginTop;
        params.bottomMargin = marginBottom;

        return params;

    }

    /**
     * MATCH and WRAP become the platform constants, and any other value passes through unchanged
     * as a pixel size.
     */
    private int spec(int rule) {
        if (rule == MATCH) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (rule == WRAP) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return rule;
    }

}
