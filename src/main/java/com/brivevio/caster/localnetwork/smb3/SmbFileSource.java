/*
 * Connects to an SMB server through the SMBJ client in three stages, each run on the inherited
 * executor, with results posted back through the handler to the listener. cancel opens the
 * connection to source.name and logs in according to source.mode. setUser then opens a disk share
 * by the given name, and report lists a directory on that share. The worker tasks write session,
 * connected, diskShare and shareReady, and the later stages check them, so a share can be opened
 * only after login and a listing only after the share is ready. Failures surface as numeric codes
 * through dispatchEvent or dispatch.
 */
package com.brivevio.caster.localnetwork.smb3;

import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.localnetwork.connection.ProbeListener;
import com.brivevio.caster.localnetwork.base.AbstractLocalNetwork;
import com.brivevio.caster.localnetwork.model.NetworkFile;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * SMBJ library wrapper
 * <p>
 */
public class SmbFileSource extends AbstractLocalNetwork {

    /**
     * Authenticated session created by the task in cancel. It is reset to null at the start of
     * each attempt and stays null when authentication throws or source.mode matches no branch.
     */
    private Session session;
    /**
     * Set true only once a session exists. It stops cancel from starting another connection and,
     * together with session, gates setUser and report.
     */
    private boolean connected = false;
    /**
     * Set true once setUser has opened a disk share; report refuses to list until then.
     */
    private boolean shareReady = false;
    private DiskShare diskShare;
    /**
     * Share name last opened by setUser and returned by getPassword; null until a disk share has
     * been opened.
     */
    private String sharePath2;

    public SmbFileSource(NetworkSource source, ProbeListener listener) {
        super(source, listener);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Connection work runs only while no session has been established; once connected, a later
        // call runs only the superclass behaviour.
        if (!this.connected) {
            this.executor.submit(new Runnable() {
                @Override
                public void run() {

                    // set the configuration
                    SmbConfig config = SmbConfig.builder()
                            .withSecurityProvider(new BCSecurityProvider()).withMultiProtocolNegotiate(true).build();

                    // get the client, get network reference, and connect
                    SMBClient client = new SMBClient(config);

                    // Stays null if connect throws, which skips the whole authentication block, so
                    // an unreachable host produces a single code-1 event.
                    Connection net = null;
                    try {

                        // connect
                        net = client.connect(source.name);

                    } catch (Exception e) {

                        // error connecting
                        dispatchEvent((byte) 1);
                    }

                    // make the connection
                    if (net != null) {

                        // clear session
                        session = null;

                        // Modes 1 and 2 log in anonymously, mode 3 as guest, and mode 4 with the
                        // server's username and password, passing source.name as the domain. Any
                        // other mode leaves session null and falls through to the code-1 event
                        // below.
                        try {

                            // anonymous
                            if (source.mode == 2 || source.mode == 1) {

                                // login anonymously
                                session = net.authenticate(AuthenticationContext.anonymous());

                                // guest
                            } else if (source.mode == 3) {

                                // login as guest
                                session = net.authenticate(AuthenticationContext.guest());

                                // password
                            } else if (source.mode == 4) {

                                // open session
                                session = net.authenticate(new AuthenticationContext(source.server.username, source.server.password.toCharArray(), source.name));
                            }
                        } catch (SMBRuntimeException e) {

                            // error creating session
                            dispatchEvent((byte) 1);
                        }

                        // if the session has been established then dispatch success
                        if (session != null) {

                            // set connected
                            connected = true;

                            // message
                            if (listener != null) {

                                // post login notification
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the handler's thread and signals that login
                                        // finished, after which setUser can open a share.
                                        listener.onEnd();
                                    }
                                });
                            }

                        } else {

                            // no session available - operation failed
                            dispatchEvent((byte) 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Lists the directory off the caller's thread and hands the entries to onResults, passing the
     * source and refresh arguments through unchanged. All five checks must hold, otherwise code 2
     * is dispatched at once and nothing is listed, for example for a non-directory file or a call
     * made before setUser has finished.
     */
    @Override
    public void report(final NetworkFile file, final LocalFileInfo source, final boolean refresh) {

        super.report(file, source, refresh);

        // validate
        if (this.session != null && this.connected && this.shareReady && file != null && file.isDirectory()) {

            // on a separate thread for the report
            executor.submit(new Runnable() {
                @Override
                public void run() {

                    // get the entries
                    final List<NetworkFile> response = listEntries(file);

                    // post results
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // report
                            if (listener != null) {

                                // dispatch results
                                listener.onResults(response, source, refresh);
                            }
                        }
                    });
                }
            });

        } else {

            // error event
            this.dispatchEvent((byte) 2);
        }
    }

    /**
     * Treats the argument as a share name: on the executor it connects that share and, if it is a
     * disk share, stores it and reports the name back through onMessage. A null argument, a
     * missing session or a not-yet-connected state fails at once with dispatch code 3 and the same
     * argument.
     */
    @Override
    public void setUser(final String user) {

        super.setUser(user);

        // login after change - create the share and setup
        if (user != null && this.session != null && this.connected) {

            // on a thread
            this.executor.submit(new Runnable() {
                @Override
                public void run() {

                    // An SMBRuntimeException from connectShare maps to code 3. A share of a type
                    // other than DiskShare is neither stored nor reported, and no event is
                    // dispatched for it.
                    try {

                        // create the share
                        Share share = session.connectShare(user);

                        // validate
                        if (share != null) {

                            // cast
                            if (share instanceof DiskShare) {

                                // grab the share path
                                sharePath2 = user;

                                diskShare = (DiskShare) share;

                                // set login complete
                                shareReady = true;

                                // post
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // report
                                        if (listener != null) {

                                            // dispatch
                                            listener.onMessage(user);
                                        }
                                    }
                                });

                            }
                        } else {

                            // no share found
                            dispatch((byte) 3, user);
                        }

                    } catch (SMBRuntimeException e) {

                        // failed creating the share
                        dispatch((byte) 3, user);
                    }
                }
            });
        } else {

            // post fail
            dispatch((byte) 3, user);
        }
    }

    @Override
    public String getPassword() {
        return this.sharePath2;
    }

    /**
     * Opens parent's full path on the current disk share read-only. FILE_OPEN makes a missing path
     * fail instead of being created. Each entry is then converted to a NetworkFile, and entries
     * with a null name or the "." and ".." links are dropped, so an empty directory yields an
     * empty list. A null directory or any exception dispatches code 2 and returns null.
     */
    private List<NetworkFile> listEntries(NetworkFile parent) {

        try {

            // request
            Directory dir = diskShare
                    .openDirectory(parent.getFullPath(), EnumSet.of(com.hierynomus.msdtyp.AccessMask.GENERIC_READ),
                            EnumSet.of(com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_NORMAL), EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                            com.hierynomus.mssmb2.SMB2CreateDisposition.FILE_OPEN, null);

            // validate
            if (dir != null) {

                // get entries
                List<FileIdBothDirectoryInformation> returnFiles = dir.list();

                // process
                List<NetworkFile> files = new ArrayList<>();

                // process results
                for (FileIdBothDirectoryInformation info : returnFiles) {
                    // filter
                    if (info.getFileName() != null && !info.getFileName().equals(".") && !info.getFileName().equals("..")) {

                        files.add(new NetworkFile(info, null));
                    }
                }

                // close dir
                dir.close();

                // return results
                return files;

            } else {

                // dispatch fail
                dispatchEvent((byte) 2);
            }

        } catch (Exception e) {

            // error listing files
            dispatchEvent((byte) 2);
        }

        // no dice
        return null;
    }

    @Override
    public int getAuthType() {
        return 2;
    }

    /**
     * Returns the source passed to the constructor; no stage here replaces it.
     */
    @Override
    public NetworkSource getShareResult() {
        return this.source;
    }
}
