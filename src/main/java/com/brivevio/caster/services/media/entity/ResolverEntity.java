/*
 * HTTP entity that streams a Uri through a ContentResolver. The type and input stream are fetched
 * in the constructor; writeTo copies the stream once and closes it.
 */
package com.brivevio.caster.services.media.entity;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Content resolver entity
 */

public class ResolverEntity extends AbstractHttpEntity implements Cloneable {

    private InputStream inputStream;
    private boolean written;

    public ResolverEntity(final ContentResolver resolver, final Uri resource) {
        try {
            // getType can return null for a Uri the resolver does not know, leaving the content
            // type unset.
            this.setContentType(resolver.getType(resource));
            this.inputStream = resolver.openInputStream(resource);
        } catch (Exception ex) {
            // Any failure opening the stream leaves it null. writeTo then returns without writing,
            // and written stays false.
            this.inputStream = null;
        }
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
    public void writeTo(final OutputStream outputStream) {
        if (outputStream == null || this.inputStream == null) {
            return;
        } else {
            try {

                byte[] buffer = new byte[4096];

                // Copies 4 KB at a time to the end. An IOException ends the copy silently, and the
                // input is closed in finally, so a second writeTo has nothing left to read.
                for (int streamInt = 0; (streamInt = this.inputStream.read(buffer)) != -1; ) {
                    outputStream.write(buffer, 0, streamInt);
                }

                outputStream.flush();

            } catch (IOException ex) {
                // handled
            } finally {
                try {
                    this.inputStream.close();
                } catch (IOException ex) {
                    // handled
                }
            }

            // Set even when the copy stopped on an IOException, so isStreaming turns false after
            // any attempt that had a stream.
            this.written = true;

        }
    }

    @Override
    public boolean isStreaming() {
        return !this.written;
    }

    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
