/*
 * Draws the view's image as a circle with a thin border ring around it. Each image setter turns
 * its source into a bitmap, either directly or through assign. build then makes a clamped bitmap
 * shader and computes the border and image rectangles from the current view size.
 * updateShaderMatrix scales and centres the bitmap center-crop style inside the inner rectangle,
 * and onDraw fills one circle with that shader and strokes a second circle for the border. The
 * ready flag holds back any build requested before create has run, and create performs that
 * deferred build once it sets the flag.
 */
package com.brivevio.caster.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivevio.caster.R;
import com.brivevio.caster.util.ViewUtils;

/**
 * Icon view which draws its image cropped into a circle with a thin border.
 */
public class CircleImageView extends IconView {

    private final RectF imageRect = new RectF();
    private final RectF borderRect = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private int borderColor;
    private int borderWidth;
    private Bitmap imageBitmap;
    private BitmapShader bitmapShader;
    private int bitmapWidth;
    private int bitmapHeight;
    private float borderRadius;
    private float imageRadius;
    private ColorFilter colorFilter;
    private boolean ready = false;
    private boolean buildOnReady = false;

    public CircleImageView(Context context) {
        this(context, null, 0);
    }

    public CircleImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CircleImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        create(context);
    }

    private void create(Context context) {
        super.setScaleType(ImageView.ScaleType.CENTER_CROP);
        borderWidth = 2;
        try {
            // Falls back to black when there is no context or the color lookup throws, so the
            // border always has a color.
            borderColor = (context != null) ? ViewUtils.resolveColor(context.getResources(), R.color.alt_nearly_transparent_dark_bg) : Color.BLACK;
        } catch (Exception e) {
            borderColor = Color.BLACK;
        }
        ready = true;
        if (buildOnReady) {
            build();
            buildOnReady = false;
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangles and radii depend on the view's width and height, so they are recomputed
        // on every size change.
        build();
    }

    private void build() {
        if (!ready) {
            buildOnReady = true;
            return;
        }
        if (imageBitmap != null) {
            bitmapShader = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setAntiAlias(true);
            imagePaint.setShader(bitmapShader);

            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);

            bitmapHeight = imageBitmap.getHeight();
            bitmapWidth = imageBitmap.getWidth();

            borderRect.set(0, 0, getWidth(), getHeight());
            // The ring is stroked on its centre line, so the radius is reduced by the stroke
            // width. For a 100x100 view with borderWidth 2 this gives min(98/2, 98/2) = 49, and
            // the stroke covers radii 48 to 50.
            borderRadius = Math.min((borderRect.height() - borderWidth) / 2.0f,
                    (borderRect.width() - borderWidth) / 2.0f);
            imageRect.set(borderWidth, borderWidth, borderRect.width() - borderWidth, borderRect.height() - borderWidth);
            // Continuing the example, imageRect is (2, 2, 98, 98) with a width of 96, so
            // imageRadius is 48 and the image edge meets the inner edge of the border stroke.
            imageRadius = Math.min(imageRect.height() / 2.0f, imageRect.width() / 2.0f);

            updateShaderMatrix();
            invalidate();
        }
    }

    private void updateShaderMatrix() {
        // Resets the matrix to identity, so scales from earlier builds do not accumulate.
        matrix.set(null);

        float scale;
        float dx = 0;
        float dy = 0;

        // Compares aspect ratios by cross-multiplying. For a 200x100 bitmap in a 96x96 rect,
        // 200*96 > 96*100, so the bitmap is wider: scale = 96/100 = 0.96 and dx = (96 - 192) * 0.5
        // = -48, which centres the overflow.
        if (bitmapWidth * imageRect.height() > imageRect.width() * bitmapHeight) {
            scale = imageRect.height() / bitmapHeight;
            dx = (imageRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = imageRect.width() / bitmapWidth;
            dy = (imageRect.height() - bitmapHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // Adds 0.5 and truncates to round the offset, then shifts by the border width. In the
        // example, x is (int)(-47.5) + 2 = -45 and y is 0 + 2 = 2.
        matrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
        bitmapShader.setLocalMatrix(matrix);
    }

    /**
     * Does not call super, so the ImageView's own drawing is replaced entirely, and nothing is
     * drawn while there is no drawable.
     */
    @Override protected void onDraw(@NonNull Canvas canvas) {
        if (getDrawable() != null) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, imageRadius, imagePaint);

            if (borderWidth > 0) {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
            }
        }
    }

    @Override public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // setImageBitmap does not go through assign, so the bitmap is stored here before
        // rebuilding.
        imageBitmap = bm;
        build();
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        assign();
    }

    @Override public void setImageResource(int resId) {
        super.setImageResource(resId);
        assign();
    }

    @Override public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        assign();
    }

    private void assign() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                setBitmap(((BitmapDrawable) drawable).getBitmap());
            } else {
                try {
                    // A ColorDrawable is rasterised into a 2x2 bitmap, because it reports no
                    // intrinsic size. Other drawables use their intrinsic width and height.
                    setBitmap(Bitmap.createBitmap(drawable instanceof ColorDrawable ? 2 : drawable.getIntrinsicWidth(),
                                    !(drawable instanceof ColorDrawable) ? drawable.getIntrinsicHeight() : 2, Bitmap.Config.ARGB_8888));
                    Canvas canvas = new Canvas(imageBitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                } catch (Throwable throwable) {
                    // If creating or drawing the bitmap fails, imageBitmap is cleared, so the
                    // following build skips creating a new shader.
                    imageBitmap = null;
                }
            }
        }
        build();
    }

    private void setBitmap(@NonNull Bitmap bitmap) {
        imageBitmap = bitmap;
    }

    @Override public void setColorFilter(ColorFilter cf) {
        // Only reacts when the filter actually changes, including a change to or from null. The
        // filter goes on imagePaint because onDraw paints with that paint rather than through the
        // superclass.
        if (cf == null ? colorFilter != null : !cf.equals(colorFilter)) {
            colorFilter = cf;
            imagePaint.setColorFilter(colorFilter);
            invalidate();
        }
    }
}
