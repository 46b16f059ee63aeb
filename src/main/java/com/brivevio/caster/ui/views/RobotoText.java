/*
 * A text view that picks a light or bold font at construction. It reads the choice from its XML
 * attributes, or uses light when created without attributes, and can also apply letter spacing.
 * setRegular and setBold let callers swap the face later.
 */
package com.brivevio.caster.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.Fonts;

/**
 * RobotoText
 *
 * Default is light (Roboto)
 *
 */
public class RobotoText extends AppCompatTextView {

	public RobotoText(final Context context) {
		this(context, null);
	}

	public RobotoText(final Context context, final AttributeSet attrs) {
		super(context, attrs);

        // In the layout editor, no custom font or spacing is applied.
        if (! this.isInEditMode()) {
            if (attrs == null) {
                this.setTypeface(Fonts.getInstance().getLightFont(context));
            } else {
                final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RobotoText);
                // Attribute index 0 selects the face: any value above 0 gives bold, while 0 or an
                // absent value gives light.
                final int typefaceType = array.getInt(0, 0);
                final float letterSpacing = array.getDimension(1, 0f);

                this.setTypeface(typefaceType > 0 ? Fonts.getInstance().getBoldFont(context) : Fonts.getInstance().getLightFont(context));

                // Letter spacing is applied only when it is nonzero and the device runs Lollipop
                // or later, where setLetterSpacing exists.
                if (letterSpacing != 0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.setLetterSpacing(letterSpacing);
                }

                array.recycle();
            }

        }
    }

    public void setRegular() {
        if (this.getContext() == null) return;

        this.setTypeface(Fonts.getInstance().getLightFont(this.getContext()));
    }

    public void setBold() {
        this.setTypeface(Fonts.getInstance().getBoldFont(this.getContext()));
    }

}
