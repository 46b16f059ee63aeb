/*
 * An icon view that gives itself a circle-outline background in the app's primary text color as it
 * is built. The shorter constructors delegate to the three-argument one, so every construction
 * path applies it.
 */
package com.brivevio.caster.ui.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ViewUtils;

public class TabIconView extends IconView {

    public TabIconView(Context context) {
        this(context, null);
    }

    public TabIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final int primary = ViewUtils.resolveColor(getResources(), R.color.primary_text);
        setCircleOutlineBackground(primary, false, 0);
    }

}
