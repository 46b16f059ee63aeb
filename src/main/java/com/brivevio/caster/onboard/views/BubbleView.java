/*
 * Draws one white filled circle in the middle of the view, with a diameter driven by two progress
 * values. Callers set an enter width and an exit width. Entry progress then grows the circle from
 * zero up to the enter width. Exit progress carries it on from the enter width toward the exit
 * width. Each progress setter invalidates the view so onDraw repaints, and the center and width
 * delta are computed lazily on the first draw.
 */
package com.brivevio.caster.onboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class BubbleView
        extends View {

    /**
     * Static, so every BubbleView shares this one paint; the static block configures it once when
     * the class loads.
     */
    private static final Paint paint = new Paint();

    static {
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    private int enterWidth;
    private int exitWidth;
    private float centerX;
    private float centerY;
    private int widthDelta;
    private float entryProgress;
    private float exitProgress;

    public BubbleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        enterWidth = 0;
        exitWidth = 0;
        entryProgress = 0f;
        exitProgress = 0f;
    }

    public BubbleView(Context context) {
        this(context, null, 0);
    }

    public BubbleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setEnterToWidth(final int enterWidth) {
        this.enterWidth = enterWidth;
    }

    public void setExitToWidth(final int exitWidth) {
        this.exitWidth = exitWidth;
    }

    public void setEntryProgress(final float progress) {
        entryProgress = progress;
        invalidate();
    }

    public void setExitProgress(final float progress) {
        exitProgress = progress;
        invalidate();
    }

    /**
     * getWidth() / 2 is integer division before it becomes a float, so a 101px view centers at
     * 50.0. widthDelta is captured here, so set both widths before the first draw.
     */
    private void computeGeometry() {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        widthDelta = exitWidth - enterWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero centerX means geometry has not been computed yet; a view whose width is 0 or 1
        // recomputes on every draw.
        if (centerX == 0f) {
            computeGeometry();
        }
        float width;
        // Any positive exit progress wins over entry progress. Example: enter 100, exit 300,
        // exitProgress 0.5 gives 100 + 0.5 * 200 = 200.
        if (exitProgress > 0f) {
            width = enterWidth + (exitProgress * widthDelta);
        } else {
            width = (enterWidth * entryProgress);
        }
        // width is a diameter, so it is halved to get the radius.
        canvas.drawCircle(centerX, centerY, width / 2, paint);
    }
}
