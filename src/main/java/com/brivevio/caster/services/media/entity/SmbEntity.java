/*
 * Streams a file on an SMB share to an HTTP response with the SMBJ client, starting at the
 * entity's byte offset. Each writeTo builds its own client, connection and session from
 * resource.source, then copies the file in reads sized to the server's negotiated maximum.
 * Registration with MediaRecordCache comes from BaseMediaEntity, and writeTo ends by releasing it.
 */
package com.brivevio.caster.services.media.entity;

import android.support.annotation.NonNull;

import com.brivevio.caster.localnetwork.model.MediaShare;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;

import java.io.OutputStream;
import java.util.EnumSet;

/**
 * SMB based network file Entity
 */

public class SmbEntity extends BaseMediaEntity implements Cloneable {

    public SmbEntity(@NonNull final MediaShare resource, final long offset) {
        // offset also feeds the length that BaseMediaEntity reports.
        super(resource, offset);
    }

    /**
     * Connects with SMBJ to source.name, authenticates according to mode, and opens share
     * resource.path and file resource.title for reading. It then streams from offset. A failure
     * at any step ends the write quietly, and release() always runs last. The output stream is
     * closed only when a DiskShare was reached.
     */
    @Override
    public void writeTo(final OutputStream outputStream) {

        File file;
        int stream;
        SmbConfig config;
        SMBClient client;
        Connection connection;
        Session session;
        Share parentShare;
        DiskShare share;

        // The BouncyCastle provider supplies the cryptography SMBJ uses during authentication.
        // Multi-protocol negotiate lets the client offer several dialects in one negotiation.
        config = SmbConfig.builder().withSecurityProvider(new com.hierynomus.security.bc.BCSecurityProvider())
                .withMultiProtocolNegotiate(true)
                .build();
        client = new SMBClient(config);

        connection = null;
        session = null;
        file = null;

        try {
            // source.name is the host to connect to. A failure leaves connection null, and
            // everything down to release() is skipped.
            connection = client.connect(this.resource.source.name);
        } catch (Exception ex) {
            // handled
        }

        if (connection != null) {

            // mode 1 and 2 both authenticate anonymously, 3 as guest, and 4 with username and
            // password using host as the domain. Any other value leaves session null and nothing
            // is written.
            try {
                if (this.resource.source.mode == 2 || this.resource.source.mode == 1) {
                    session = connection.authenticate(AuthenticationContext.anonymous());
                } else if (this.resource.source.mode == 3) {
                    session = connection.authenticate(AuthenticationContext.guest());
                } else if (this.resource.source.mode == 4) {
                    session = connection.authenticate(new AuthenticationContext(this.resource.source.server.username, this.resource.source.server.password.toCharArray(), this.resource.source.name));
                }
            } catch (SMBRuntimeException ex) {
                session = null; // handled
            }

            if (session != null) {

                // next is to get the parent share so we can read our file
                parentShare = session.connectShare(this.resource.path);
                // Only a DiskShare can open files, so any other share type ends the write without
                // output.
                if (parentShare != null && parentShare instanceof DiskShare) {

                    share = (DiskShare) parentShare;

                    try {

                        // get max read size
                        byte[] buffer = new byte[share.getTreeConnect()
                                .getSession()
                                .getConnection()
                                .getNegotiatedProtocol()
                                .getMaxReadSize()];
                        // localOffset is the file position of the next read, advanced by each
                        // chunk. The file is then opened read-only with FILE_SHARE_READ so other
                        // readers may keep it open, and FILE_OPEN makes a missing file throw into
                        // the catch below.
                        long localOffset = this.offset;

                        // open our source file
                        file = share.openFile(this.resource.title,
                                EnumSet.of(AccessMask.GENERIC_READ),
                                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                                SMB2CreateDisposition.FILE_OPEN,
                                EnumSet.of(SMB2CreateOptions.FILE_RANDOM_ACCESS));

                        // stream to output
                        if (file != null) {

                            // totalLength starts as the whole end-of-file size, not size minus
                            // offset.
                            long totalLength = file.getFileInformation(FileStandardInformation.class).getEndOfFile();

                            while (totalLength > 0) {
                                try {
                                    // Each pass asks for the smaller of totalLength and
                                    // buffer.length, so the request fits in an int. Example: max
                                    // read 65,536 and a 100,000-byte file at offset 0 give a read
                                    // of 65,536, then a read of 34,464, and totalLength reaches 0.
                                    // Any read or write exception breaks the loop into finally.
                                    stream = file.read(buffer, localOffset, 0, (int) (totalLength > (long) buffer.length ? buffer.length : (int) totalLength));
                                    if (stream != -1) {
                                        outputStream.write(buffer, 0, stream);
                                        totalLength = totalLength - (long) stream;
                                        localOffset += (long) stream;
                                    } else {
                                        // A read of -1 ends the loop as if nothing remained.
                                        totalLength = 0L;
                                    }
                                } catch (Exception ex) {
                                    // handled
                                    break;
                                }
                            }

                        }

                    } catch (Exception ex) {
                        // handled
                    } finally {
                        // Each close swallows its own exception, so a failing file close does not
                        // skip closing the output.
                        if (file != null) {
                            try {
                                file.close();
                            } catch (Exception ex) {
                                // handled
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception ex) {
                                // handled
                            }
                        }
                    }

                }

            }

        }

        // Runs on every path, including failed connection or authentication, so the entity always
        // leaves MediaRecordCache.
        this.release();

    }

}
