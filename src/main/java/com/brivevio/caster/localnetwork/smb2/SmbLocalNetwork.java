/*
 * Implements the HostProbe steps for an SMB server through jcifs. Each network call runs on the
 * inherited five-thread executor, and each result is posted to the main thread through the
 * handler. cancel lists the server root into source.hostNames, and setUser checks that a share
 * lists at least one entry before remembering it as selectedShare. report lists a folder inside
 * that share, building its URL from selectedShare whenever the file carries no SmbFile, so a
 * successful setUser must come first. Failures reach the listener through the base dispatch
 * mapping, not as exceptions.
 */
package com.brivevio.caster.localnetwork.smb2;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;

import android.support.annotation.NonNull;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.localnetwork.connection.HostProbe;
import com.brivevio.caster.localnetwork.connection.ProbeListener;
import com.brivevio.caster.localnetwork.base.AbstractLocalNetwork;
import com.brivevio.caster.localnetwork.model.NetworkFile;
import com.brivevio.caster.localnetwork.model.NetworkSource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class SmbLocalNetwork extends AbstractLocalNetwork implements HostProbe {
    private String selectedShare;


    public SmbLocalNetwork(@NonNull NetworkSource source, @NonNull ProbeListener listener) {
        super(source, listener);
    }


    /**
     * @return credentials for the server, or null if none are stored
     */
    private NtlmPasswordAuthentication createAuth() {
        // Credentials are built only when both username and password are stored; otherwise this
        // returns null and callers open the SmbFile without authentication.
        return (source.server.username != null && source.server.password != null ?
                new NtlmPasswordAuthentication("/", source.server.username,
                        source.server.password) : null);
    }


    /**
     * Resets the paths and lists the shares of the server
     */
    @Override
    public void cancel() {
        // Clearing both paths first makes normalizePath return null until setUser and report set
        // them again.
        super.cancel();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final NtlmPasswordAuthentication auth = createAuth();
                try {
                    final SmbFile sf;
                    if (auth != null) {
                        sf = new SmbFile("smb://" + source.server.address + ":" +
                                Integer.toString(source.server.port) + "/",
                                auth);
                    } else {
                        sf = new SmbFile("smb://" + source.server.address + ":" +
                                Integer.toString(source.server.port) + "/");
                    }
                    try {
                        sf.connect();
                        final SmbFile[] files = sf.listFiles();
                        if (files != null && files.length > 0) {
                            // hostNames is cleared only when the listing has entries, so an empty
                            // or failed listing keeps the previous names. It is written on a
                            // worker thread before onEnd is posted.
                            source.hostNames.clear();
                            for (SmbFile file : files) {
                                source.hostNames.add(file.getName());
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onEnd();
                                    }
                                }
                            });
                        } else {
                            // An empty root, a connect or list IOException, and a malformed URL
                            // all dispatch TYPE_CONNECTED, which the base class delivers as
                            // listener.onStart.
                            dispatchEvent(TYPE_CONNECTED);
                        }
                    } catch (IOException e) {
                        dispatchEvent(TYPE_CONNECTED);
                    }
                } catch (MalformedURLException e) {
                    dispatchEvent(TYPE_CONNECTED);
                }
            }
        });
    }


    @Override
    public void report(final NetworkFile file, final LocalFileInfo original,
                       final boolean add) {
        // The base call stores the file index as currentPath, which getUser returns and
        // normalizePath later slashes.
        super.report(file, original, add);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String fileIndex = file.getFileIndex();
                final NtlmPasswordAuthentication auth = createAuth();
                try {
                    SmbFile sf;
                    // Ensures one trailing slash so the URL names a folder: "Docs" becomes
                    // "Docs/", while an empty index stays empty and the URL points at the share
                    // root.
                    if (fileIndex.length() > 0 && fileIndex.charAt(fileIndex.length() - 1) != '/') {
                        fileIndex += "/";
                    }
                    final SmbFile[] files;
                    // Files from an earlier jcifs listing carry their SmbFile, which is listed
                    // directly without rebuilding a URL or calling connect.
                    if (file.getSmbFile() == null) {
                        if (auth != null) {
                            sf = new SmbFile("smb://" + source.server.address + ":" +
                                    Integer.toString(source.server.port) + "/" + selectedShare + "/" +
                                    fileIndex, auth);
                        } else {
                            sf = new SmbFile("smb://" + source.server.address + ":" +
                                    Integer.toString(source.server.port) + "/" + selectedShare + "/" +
                                    fileIndex);
                        }
                        sf.connect();
                        files = sf.listFiles();

                    } else {
                        files = file.getSmbFile().listFiles();
                    }
                    if (files != null && files.length > 0) {
                        final List<NetworkFile> results = new ArrayList<>();
                        for (SmbFile smbFile : files) {
                            // normalizePath runs once per entry and returns the slashed
                            // currentPath. It returns null when sharePath or currentPath is unset,
                            // and then each fullPath is just the entry name.
                            results.add(new NetworkFile(smbFile, normalizePath()));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    // original and add are passed back unchanged so the listener
                                    // can match the results to its request.
                                    listener.onResults(results, original, add);
                                }
                            }
                        });
                    } else {
                        dispatchEvent(TYPE_LISTED);
                    }
                } catch (Exception e) {
                    // Any exception, like an empty folder, ends in TYPE_LISTED, which the base
                    // class delivers as listener.onCancelled.
                    dispatchEvent(TYPE_LISTED);
                }
            }
        });
    }


    @Override
    public void setUser(@NonNull final String share) {
        // The base call stores the share as sharePath, which normalizePath needs before report can
        // build display paths.
        super.setUser(share);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Unlike createAuth, these credentials take the share name as their first
                // argument.
                final NtlmPasswordAuthentication auth = (source.server.username != null && source.server.password != null ?
                        new NtlmPasswordAuthentication(share, source.server.username,
                                source.server.password) : null);
                try {
                    final SmbFile sf;
                    if (auth != null) {
                        sf = new SmbFile("smb://" + source.server.address + ":" +
                                Integer.toString(source.server.port) + "/" + share,
                                auth);
                    } else {
                        sf = new SmbFile("smb://" + source.server.address + ":" +
                                Integer.toString(source.server.port) + "/" + share);
                    }
                    try {
                        sf.connect();
                        final SmbFile[] files = sf.listFiles();
                        if (files != null && files.length > 0) {
                            // selectedShare changes only after the share lists at least one entry.
                            // An empty share or any IOException keeps the old value and dispatches
                            // TYPE_SHARE_SET, which is delivered as listener.onFailure(share).
                            selectedShare = share;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onMessage(share);
                                    }
                                }
                            });
                        } else {
                            dispatch(TYPE_SHARE_SET, share);
                        }
                    } catch (IOException e) {
                        dispatch(TYPE_SHARE_SET, share);
                    }
                } catch (MalformedURLException e) {
                    dispatch(TYPE_SHARE_SET, share);
                }
            }
        });
    }


    @Override
    public String getPassword() {
        // Null until a setUser call succeeds.
        return selectedShare;
    }


    @Override
    public NetworkSource getShareResult() {
        return source;
    }


    @Override
    public int getAuthType() {
        return 1;
    }
}
