package com.brivevio.caster.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.brivevio.caster.R;

/**
 * Simple custom view which extends IconView, but
 * provides circle color back drop.
 *
 */
public class CircleIconView extends IconView {

    /// --------------------------------------------------------------------------------------------
    /// Variables
    /// --------------------------------------------------------------------------------------------

    private final Paint paint = new Paint();
    private int circleColor = 0;

    /// --------------------------------------------------------------------------------------------
    /// Constructor
    /// --------------------------------------------------------------------------------------------

    public CircleIconView(Context context){
        this(context, null);
    }

    public CircleIconView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CircleIconView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        // load attributes, if not in edit mode
        // and replace color
        if (!isInEditMode()){
            TypedArray typedArray =
                    context.obtainStyledAttributes(attrs, R.styleable.CircleIconView);
            // Index 0 of the CircleIconView styleable. When the attribute is missing it defaults
            // to 0, a fully transparent circle.
            circleColor = typedArray.getColor(0, 0);
            typedArray.recycle();
        }

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
    }

    /// --------------------------------------------------------------------------------------------
    /// Methods
    /// --------------------------------------------------------------------------------------------

    /**
     * Public set method to assign the circle color.
     *
     * @param color - the new color.
     */
    public void setCircleBackgroundColor(int color){
        this.circleColor = color;
        paint.setColor(circleColor);
        invalidate();
    }

    /**
     * Overridden on draw method to paint
     * the circle prior to any view rendering.
     *
     * @param canvas - the canvas to paint to.
     */
    @Override
    public void onDraw(Canvas canvas){
        // The radius and centre come from the width alone, so the circle assumes a square view.
        // Width 48 gives a radius of 24 centred at (24, 24). Integer division drops odd pixels:
        // width 47 gives 23.
        float radius = (float) (this.getWidth() / 2);
        canvas.drawCircle(radius, radius, radius, paint);
        // The circle is drawn before super, so the icon renders on top of it.
        super.onDraw(canvas);
    }
}
