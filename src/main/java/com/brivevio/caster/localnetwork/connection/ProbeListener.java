package com.brivevio.caster.localnetwork.connection;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.localnetwork.model.NetworkFile;

import java.util.List;

/**
 * Events raised by a {@link HostProbe}. AbstractLocalNetwork delivers them on the main thread.
 */
public interface ProbeListener {

    /**
     * Connecting to the server failed.
     */
    void onStart();

    /**
     * Listing a directory failed.
     */
    void onCancelled();

    /**
     * Opening the given share failed.
     */
    void onFailure(String share);

    /**
     * Connected; the server's shares are in getShareResult().hostNames.
     */
    void onEnd();

    /**
     * The given share was opened.
     */
    void onMessage(String share);

    /**
     * A directory was listed.
     *
     * @param files  the entries, or null when the listing failed
     * @param parent the directory that was listed
     * @param add    true when the directory is pushed on the directory stack
     */
    void onResults(List<NetworkFile> files, LocalFileInfo parent, boolean add);
}
