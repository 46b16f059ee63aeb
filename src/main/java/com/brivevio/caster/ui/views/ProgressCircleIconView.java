/*
 * An icon view that paints a filled circular background and a pie-shaped progress wedge beneath
 * the inherited icon. The setters store the colors and the progress, then invalidate.
 * onSizeChanged builds the bounds for the wedge, and onDraw layers the background, then the wedge,
 * then the parent's icon.
 */
package com.brivevio.caster.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ProgressCircleIconView extends IconView {

    private float progress;
    private RectF rect;
    private final Paint paint;
    private int progressColor;
    private int backgroundColor;

    public ProgressCircleIconView(final Context context) {
        this(context, null, 0);
    }

    public ProgressCircleIconView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircleIconView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        this.invalidate();
    }

    /**
     * Progress is a fraction of a full turn: 0.25 draws a 90 degree wedge. The value is not
     * clamped.
     */
    public void setProgress(final float progress) {
        this.progress = progress;
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The wedge bounds cover the whole view; rect stays null until the first size change.
        this.rect = new RectF(0, 0, w, h);
    }

    public void setCircleBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.invalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // The division is done in integers before conversion, so a width of 101 gives a center of
        // 50. Width alone sets x, y and the radius.
        final float center = this.getWidth() / 2;
        final float currentProg = 360 * this.progress;

        this.paint.setColor(this.backgroundColor);
        canvas.drawCircle(center, center, center, this.paint);

        this.paint.setColor(this.progressColor);
        // The arc starts at angle 0, the three o'clock position, and sweeps clockwise. Passing
        // true joins the arc to the center, which fills a wedge.
        canvas.drawArc(this.rect, 0, currentProg, true, this. paint);

        // This is called last so the icon draws on top of the circle and the wedge.
        super.onDraw(canvas);
    }
}
