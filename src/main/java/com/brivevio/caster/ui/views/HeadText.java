/*
 * A text view that shows its text in capitals with the medium font, replacing the light or bold
 * face that the parent constructor picked.
 */
package com.brivevio.caster.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivevio.caster.animconfig.Fonts;

/**
 * HeadText
 *
 * Medium (Roboto) font, all caps, primarily for use in headers.
 *
 * @see RobotoText
 */
public class HeadText extends RobotoText {

    public HeadText(final Context context) {
        this(context, null, 0);
    }

    public HeadText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeadText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs);

		this.setAllCaps(true);
        // This runs after the parent constructor, so the medium font overrides the typeface chosen
        // from the attributes there.
        this.setTypeface(Fonts.getInstance().getMediumFont(context));
    }
}
