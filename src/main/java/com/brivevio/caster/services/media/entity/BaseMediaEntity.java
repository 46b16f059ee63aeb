/*
 * Abstract HTTP entity for media read from a MediaShare starting at a byte offset. Each instance
 * registers itself with MediaRecordCache when built and leaves it through release(), which
 * subclasses call once writing ends. The content type and length reported to the HTTP layer come
 * from the share's fields.
 */
package com.brivevio.caster.services.media.entity;

import android.support.annotation.NonNull;

import java.io.InputStream;
import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

import com.brivevio.caster.localnetwork.model.MediaShare;
import com.brivevio.caster.services.media.control.MediaRecordCache;

/**
 * Base entity used for tracking opened streams
 */

public abstract class BaseMediaEntity extends AbstractHttpEntity implements Cloneable {

    @NonNull
    final MediaShare resource;

    /**
     * Bytes to skip at the start of the resource. It is also subtracted from the reported length.
     */
    protected final long offset;
    protected boolean consumed = false;

    BaseMediaEntity(@NonNull final MediaShare resource, final long offset) {
        super();
        this.resource = resource;
        this.offset = offset;
        MediaRecordCache.getInstance().addEntry(this);
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public Header getContentType() {
        try {
            // The type is looked up from the file name in resource.key. If the lookup throws, null
            // is returned.
            return new BasicHeader("Content-Type", URLConnection.getFileNameMap().getContentTypeFor(this.resource.key));
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public long getContentLength() {
        // resource.timestamp is treated as the total size: a timestamp of 1,000 with offset 200
        // reports 800. A timestamp of 0 reports -1, meaning unknown length.
        if (this.resource.timestamp != 0L) {
            return this.resource.timestamp - this.offset;
        }
        return -1;
    }

    @Override
    public InputStream getContent() {
        return null;
    }

    @Override
    public boolean isStreaming() {
        // Stays true until consumeContent has been called.
        return !this.consumed;
    }

    @Override
    public void consumeContent() {
        this.consumed = true;
    }

    public void release() {
        MediaRecordCache.getInstance().removeEntry(this);
    }

}
