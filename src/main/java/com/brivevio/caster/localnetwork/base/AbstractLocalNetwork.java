package com.brivevio.caster.localnetwork.base;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.localnetwork.connection.HostProbe;
import com.brivevio.caster.localnetwork.connection.ProbeListener;
import com.brivevio.caster.localnetwork.model.NetworkFile;
import com.brivevio.caster.localnetwork.model.NetworkSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for host probes. It keeps a share path and a current path, and delivers every listener
 * callback on the main thread.
 */
public abstract class AbstractLocalNetwork implements HostProbe {
    protected final NetworkSource source;
    protected final Handler handler;
    @Nullable
    protected ProbeListener listener;
    protected final byte TYPE_CONNECTED = 1;
    protected final byte TYPE_LISTED = 2;
    protected final byte TYPE_SHARE_SET = 3;
    private String currentPath;
    private String sharePath;

    /**
     * Five worker threads shared by subclasses. Blocking network work is submitted here, and
     * results come back through the handler.
     */
    protected final ExecutorService executor = Executors.newFixedThreadPool(5);


    public AbstractLocalNetwork(NetworkSource source, @Nullable ProbeListener listener) {
        this.source = source;
        this.listener = listener;
        // Bound to the main looper, so callbacks run on the main thread whichever executor thread
        // raised them.
        this.handler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void setListener(@Nullable ProbeListener listener) {
        this.listener = listener;
    }


    /**
     * Raise an event to callback
     *
     * @param type message type to callback
     */
    protected void dispatchEvent(byte type) {
        dispatch(type, null);
    }


    /**
     * Raise an event to callback
     *
     * @param type    message type to callback
     * @param message message to attach
     */
    protected void dispatch(final byte type, final String message) {
        // With no listener, nothing is posted and the event is dropped.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (type == TYPE_CONNECTED) {
                        listener.onStart();
                    } else if (type == TYPE_LISTED) {
                        listener.onCancelled();
                    } else if (type == TYPE_SHARE_SET) {
                        listener.onFailure(message);
                    }
                }
            });
        }
    }


    @Override
    public void cancel() {
        // Both paths become empty rather than null, so normalizePath still returns a value
        // afterwards: "" stays "".
        this.sharePath = "";
        this.currentPath = "";
    }


    @Override
    public void report(NetworkFile file, LocalFileInfo info, boolean add) {
        // Only the file index is kept here. The info and the add flag are left to subclasses.
        this.currentPath = file.getFileIndex();
    }


    @Override
    public String getUser() {
        return currentPath;
    }


    @Override
    public void setUser(String selection) {
        sharePath = selection;
    }


    /**
     * Ensures the share and current paths end with a slash
     *
     * @return current path, or null if either path is unset
     */
    protected String normalizePath() {
        // Null until both paths have been set at least once.
        if (this.sharePath == null || this.currentPath == null) {
            return null;

        } else {
            // Writes back into the fields, so repeated calls are stable: "a" becomes "a/" and then
            // stays "a/".
            this.sharePath = appendSlash(this.sharePath);
            this.currentPath = appendSlash(this.currentPath);
            return currentPath;
        }
    }


    /**
     * Appends a trailing slash if does not exist
     *
     * @param path full or partial path to a resource
     * @return with trailing slash
     */
    private String appendSlash(String path) {
        // Null and empty paths pass through unchanged.
        if (path != null && path.length() > 0) {
            final char lastChar = path.charAt(path.length() - 1);
            if (lastChar != '/') {
                path += "/";
            }
        }
        return path;
    }
}
