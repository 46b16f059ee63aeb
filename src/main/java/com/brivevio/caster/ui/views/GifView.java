package com.brivevio.caster.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.brivevio.caster.util.GifDecoder;

import java.io.InputStream;

/**
 * Image view that plays an animated GIF resource (decoded with GifDecoder), or shows a still
 * fallback image. A resource that does not decode as a GIF is shown as a plain image.
 */
public class GifView extends AppCompatImageView {

    private GifDecoder decoder;
    private int gifRes = 0;
    private int frame = 0;
    private boolean playing = false;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!playing || decoder == null) {
                return;
            }
            frame = (frame + 1) % decoder.getFrameCount();
            showFrame();
            scheduleNext();
        }
    };

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the GIF to show, starting at its first frame. Setting the GIF already shown keeps its
     * position.
     */
    public void setGif(int resId) {
        if (resId == this.gifRes && this.decoder != null) {
            return;
        }
        stop();
        this.gifRes = resId;
        this.frame = 0;
        this.decoder = null;
        final GifDecoder gifDecoder = new GifDecoder();
        InputStream in = null;
        try {
            in = getResources().openRawResource(resId);
            gifDecoder.read(in);
        } catch (Exception e) {
            // an unreadable resource is shown as a plain image below
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (gifDecoder.getFrameCount() > 0) {
            this.decoder = gifDecoder;
            showFrame();
        } else {
            setImageResource(resId);
        }
    }

    /**
     * Stops any animation and shows a still image instead of the GIF.
     */
    public void setFallbackImage(int resId) {
        stop();
        this.decoder = null;
        this.gifRes = 0;
        setImageResource(resId);
    }

    public void play() {
        if (this.playing || this.decoder == null || this.decoder.getFrameCount() < 2) {
            return;
        }
        this.playing = true;
        scheduleNext();
    }

    public void stop() {
        this.playing = false;
        removeCallbacks(this.nextFrame);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    private void showFrame() {
        final Bitmap bitmap = this.decoder.getFrame(this.frame);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    private void scheduleNext() {
        final int delay = this.decoder.getDelay(this.frame);
        postDelayed(this.nextFrame, delay > 0 ? delay : 100);
    }
}
