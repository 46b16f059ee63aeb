/*
 * HTTP entity that serves a local file from a byte offset to its end. The reported length is the
 * file size minus the offset, and writeTo skips offset bytes before copying the rest in 4 KB
 * chunks.
 */
package com.brivevio.caster.services.media.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Local file entity
 */

public class FileEntity2 extends AbstractHttpEntity implements Cloneable {

    private final File file;
    private final long offset;

    public FileEntity2(final File file, final String contentType, final long offset) {
        super();
        // A null file is rejected up front, so later length and stream calls always have a file.
        if (file == null) {
            throw new IllegalArgumentException("File may not be null");
        }
        this.file = file;
        this.offset = offset;
        setContentType(contentType);
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because each writeTo opens a fresh FileInputStream.
        return true;
    }

    @Override
    public long getContentLength() {
        // Example: a 10,000-byte file with offset 4,000 reports 6,000.
        return this.file.length() - this.offset;
    }

    @Override
    public InputStream getContent() throws FileNotFoundException {
        return new FileInputStream(this.file);
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream instream = new FileInputStream(this.file);

        long offsetLocator = this.offset;
        boolean completed = false;

        // skip may skip fewer bytes than asked, so the loop subtracts what was skipped and
        // retries. Example: offset 10,000 and a skip returning 8,192 leave 1,808 for the next
        // pass.
        while (!completed) {
            if (offsetLocator > 0) {
                long skipped = instream.skip(offsetLocator);
                if (skipped < offsetLocator) {
                    offsetLocator -= (int) skipped;
                } else {
                    completed = true;
                }
            } else {
                completed = true;
            }
        }

        try {

            byte[] buffer = new byte[4096];

            // Copies until read returns -1. An IOException during the copy is swallowed, so the
            // response simply ends short, and the input is still closed in finally.
            for (int streamInt = 0; (streamInt = instream.read(buffer)) != -1; ) {
                outstream.write(buffer, 0, streamInt);
            }

            outstream.flush();

        } catch (IOException ex) {
            // handle
        } finally {
            try {
                instream.close();
            } catch (IOException ex) {
                // handle
            }
        }
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
