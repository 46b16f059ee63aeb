/*
 * HTTP entity that decodes the image file at path, scales it with a 1280 by 720 limit, and writes
 * it as JPEG at quality 100. It is written at most once and reports an unknown length.
 */
package com.brivevio.caster.services.media.entity;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

import com.brivevio.caster.services.media.helpers.BitmapUtils;

/**
 * Bitmap entity
 */

public class BitmapEntity extends AbstractHttpEntity implements Cloneable {

    @NonNull
    private final String path;
    /**
     * Set on every branch of writeTo, even when decoding or scaling returned null and nothing was
     * written, so isStreaming reports false after the first call.
     */
    private boolean written;

    public BitmapEntity(@NonNull final String path) {
        super();
        this.setContentType("image/jpg");
        this.path = path;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public InputStream getContent() {
        return null;
    }

    @Override
    public boolean isStreaming() {
        return !this.written;
    }

    @Override
    public void writeTo(final OutputStream outputStream) {

        Bitmap b = BitmapUtils.decodeScaledFile(this.path);
        if (b != null) {
            // A null result from scaling writes nothing to the response.
            b = BitmapUtils.scaleBitmap(b, 1280, 720);
            if (b != null) {
                b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                this.written = true;
            } else {
                this.written = true;
            }
        } else {
            this.written = true;
        }

    }

    @Override
    public long getContentLength() {
        // -1 marks the length as unknown, because the JPEG size is only known after compressing.
        return -1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
