package com.brivevio.caster.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class CircleDrawable extends Drawable {

	// local members
	private final Paint paint;

	/**
	 * Constructor
	 * @param color the color to draw.
	 * @param thickness the stroke width of the circle.
	 */
	public CircleDrawable(final int color, final int thickness) {
		paint = new Paint();
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(thickness);
	}

	/**
	 * Attempts to change the draw color
	 * @param color the draw color value.
	 */
	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		// The circle is centered at half the width and half the height, measured from the canvas
		// origin; the radius comes from the width alone.
		final float radius = getBounds().width() / 2.0F;
		// Insetting by half the stroke keeps the stroke inside the bounds, e.g. width 100 and
		// stroke 4 give radius 48, so the outer stroke edge lands at 50.
		canvas.drawCircle(radius, getBounds().height() / 2.0F, radius - (paint.getStrokeWidth() / 2.0F), paint);
	}

	@Override
	public void setAlpha(@IntRange(from=0, to=255) int alpha) {
		// do nothing!
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		// do nothing!
	}

	@Override
	public int getOpacity() {
		// Only the stroke ring is painted; the rest of the bounds stays transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
