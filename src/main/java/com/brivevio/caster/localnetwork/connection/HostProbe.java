package com.brivevio.caster.localnetwork.connection;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.localnetwork.model.NetworkFile;
import com.brivevio.caster.localnetwork.model.NetworkSource;

/**
 * A session on one SMB server: connect and list its shares, open a share, list directories.
 * Results come back through the {@link ProbeListener}.
 */
public interface HostProbe {

    void setListener(ProbeListener listener);

    /**
     * Resets the paths, connects to the server and lists its shares.
     */
    void cancel();

    /**
     * Lists the directory file; info is handed back with the results.
     */
    void report(NetworkFile file, LocalFileInfo info, boolean add);

    /**
     * @return the current path
     */
    String getUser();

    /**
     * Opens the given share.
     */
    void setUser(String share);

    /**
     * @return the share that is open, or null
     */
    String getPassword();

    NetworkSource getShareResult();

    /**
     * @return 1 for jCIFS (SMB1), 2 for smbj (SMB2/3)
     */
    int getAuthType();
}
