/*
 * Probes SMB servers on the local network in one of two modes, chosen by which constructor ran: a
 * sweep of the subnet or a check of one host. run() picks the mode by whether a callback was
 * given. The sweep spreads address probes over a fixed pool of worker threads; each probe tests
 * the TCP port, then tries SMB1 through jCIFS and, failing that, SMB2/3 through smbj. Results are
 * posted to a main-looper Handler, and every posted runnable rereads the volatile cancelled flag,
 * so nothing reaches a listener once cancel() has run. run() blocks until its work ends, so it has
 * to run off the main thread.
 */
package com.brivevio.caster.localnetwork.connection;

import android.content.Context;
import android.net.DhcpInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * Finds SMB hosts on the local network, or checks one host.
 * <p>
 * Built with a {@link ScanListener} and the Wi-Fi {@link DhcpInfo}, it probes the SMB port of every
 * address of the subnet. Each answering address is reported as a {@link Host}, and, once its SMB
 * protocol is known, as a {@link NetworkSource} (mode 1: SMB1 through jCIFS, its shares listed;
 * mode 2: SMB2/3 through smbj). Built with a {@link Host} and a {@link ScanCallback}, it checks
 * that host's connection, protocol and credentials. Every callback arrives on the main thread.
 */
public class HostScanner implements Runnable {

    /**
     * The standard SMB-over-TCP port, also used for a checked host whose port is zero or below.
     */
    private static final int SMB_PORT = 445;
    /**
     * Milliseconds the sweep waits for each address's TCP connect, kept short because up to 254
     * addresses are tried.
     */
    private static final int CONNECT_TIMEOUT = 500;
    /**
     * Milliseconds used for the jCIFS and smbj connect and read timeouts, and for the single-host
     * reachability check.
     */
    private static final int SMB_TIMEOUT = 5000;
    /**
     * Number of addresses probed at the same time during a sweep.
     */
    private static final int SCAN_THREADS = 32;
    /** Subnets larger than a /24 are scanned as the /24 around the device's own address. */
    private static final int MAX_HOSTS = 254;

    /**
     * Receives sweep results on the main thread: onProgress gets the number of finished addresses
     * and the size of the range, and onScanComplete comes once the pool has drained, or at once
     * when the device has no address; none is called after cancel().
     */
    public interface ScanListener {
        void onHostFound(Host host);
        void onShareFound(NetworkSource share);
        void onProgress(int iterationCount, int totalItems);
        void onScanComplete();
    }

    /**
     * Receives a single-host check on the main thread: onResult always comes first, and
     * onResultDetail follows only when the host was reachable and the check was not cancelled.
     */
    public interface ScanCallback {
        /**
         * @param errored true when the host could not be reached
         */
        void onResult(boolean errored);

        /**
         * @param errored      true when the host speaks no SMB protocol we support
         * @param unauthorized true when the credentials were refused
         */
        void onResultDetail(boolean errored, boolean unauthorized);
    }

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker produced them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScanListener listener;
    private final DhcpInfo dhcpInfo;
    private final Host host;
    private final ScanCallback callback;
    /**
     * Volatile because worker threads, the thread in run() and main-thread runnables all read it
     * while cancel() writes it.
     */
    private volatile boolean cancelled = false;
    /**
     * Created only by a sweep and stays null in check mode, hence the null test in cancel().
     */
    private ExecutorService pool;

    /**
     * Sweep mode: host and callback stay null, which sends run() down the subnet path.
     */
    public HostScanner(@NonNull Context context, @NonNull ScanListener listener, DhcpInfo dhcpInfo) {
        this.listener = listener;
        this.dhcpInfo = dhcpInfo;
        this.host = null;
        this.callback = null;
    }

    /**
     * Check mode: the non-null callback makes run() check this host instead of sweeping.
     */
    public HostScanner(@NonNull Host host, @NonNull ScanCallback callback) {
        this.listener = null;
        this.dhcpInfo = null;
        this.host = host;
        this.callback = callback;
    }

    /**
     * shutdownNow interrupts running probes and drops queued ones; runnables already posted to the
     * handler still run, but they see the flag and do nothing.
     */
    public void cancel() {
        cancelled = true;
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    /**
     * Does network I/O and, in sweep mode, waits up to ten minutes for the pool, so it must be
     * called on a background thread.
     */
    @Override
    public void run() {
        if (callback != null) {
            checkHost();
        } else {
            scanSubnet();
        }
    }

    /*
    SUBNET SCAN
     */

    private void scanSubnet() {
        // DhcpInfo holds its addresses in network byte order read as a little-endian int.
        final int ip = dhcpInfo != null ? Integer.reverseBytes(dhcpInfo.ipAddress) : 0;
        int mask = dhcpInfo != null ? Integer.reverseBytes(dhcpInfo.netmask) : 0;

        // Without Wi-Fi information or an address there is nothing to sweep, so only completion is
        // reported.
        if (ip == 0) {
            postComplete();
            return;
        }

        // ~mask counts the host-part values: a /24 gives 255, equal to MAX_HOSTS + 1, and is kept;
        // a /23 gives 511 and is replaced, as is a zero mask, by the /24 that contains ip.
        if (mask == 0 || ~mask > MAX_HOSTS + 1) {
            mask = 0xFFFFFF00;
        }

        final int network = ip & mask;
        // Leaves out the network and broadcast addresses: a /24 yields 254 candidates, network + 1
        // through network + 254, while a /32 gives -1 and a /31 gives 0, so the loop then queues
        // nothing.
        final int total = ~mask - 1;
        final AtomicInteger done = new AtomicInteger(0);

        pool = Executors.newFixedThreadPool(SCAN_THREADS);

        // Stops queuing as soon as cancel() sets the flag.
        for (int i = 1; i <= total && !cancelled; i++) {
            final int address = network + i;

            pool.execute(new Runnable() {
                @Override
                public void run() {
                    // The device's own address is skipped but still counted, so the count can
                    // still reach total.
                    if (!cancelled && address != ip) {
                        probeAddress(toAddress(address));
                    }

                    // Counted whether or not the address answered, so progress measures addresses
                    // tried.
                    final int count = done.incrementAndGet();

                    if (!cancelled) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled) {
                                    listener.onProgress(count, total);
                                }
                            }
                        });
                    }
                }
            });
        }

        // shutdown lets the queued probes finish while accepting no more, and awaitTermination
        // blocks this thread until they do, for at most ten minutes.
        pool.shutdown();

        try {
            pool.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException ignored) {
        }

        // A wait that timed out or was interrupted still reports completion unless cancelled.
        if (!cancelled) {
            postComplete();
        }
    }

    private void postComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.onScanComplete();
                }
            }
        });
    }

    /**
     * Reports the address when its SMB port answers, then finds out which protocol it speaks.
     */
    private void probeAddress(String address) {
        // Only a TCP connect is tried here; an address with nothing listening on port 445 is not
        // reported at all.
        if (!isReachable(address, SMB_PORT, CONNECT_TIMEOUT)) {
            return;
        }

        final Host found = new Host();
        found.address = address;
        found.port = SMB_PORT;
        // The address stays as the name when the reverse lookup below throws or returns nothing;
        // getCanonicalHostName also returns the address text when it finds no name.
        found.name = address;

        try {
            String name = InetAddress.getByName(address).getCanonicalHostName();

            if (name != null && name.length() > 0) {
                found.name = name;
            }
        } catch (Exception ignored) {
        }

        // The host is announced before its protocol is known, so it is listed even when neither
        // SMB attempt below succeeds.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.onHostFound(found);
                }
            }
        });

        // mode stays 0 unless one of the two attempts below identifies a protocol.
        final NetworkSource source = new NetworkSource(found);
        source.name = address;

        // SMB1: the shares are listed anonymously.
        try {
            // An anonymous listing of the server root returns its shares, whose names go into
            // hostNames.
            SmbFile root = new SmbFile("smb://" + address + ":" + SMB_PORT + "/",
                    NtlmPasswordAuthentication.ANONYMOUS);
            root.setConnectTimeout(SMB_TIMEOUT);
            root.setReadTimeout(SMB_TIMEOUT);
            SmbFile[] shares = root.listFiles();

            source.mode = 1;

            if (shares != null) {
                for (SmbFile share : shares) {
                    source.hostNames.add(share.getName());
                }
            }
        } catch (SmbAuthException e) {
            // SMB1 is spoken, but the shares need credentials.
            source.mode = 1;
            // In both protocols autoConnect is set when the server refuses the anonymous attempt.
            source.autoConnect = true;
        } catch (Exception e) {
            // Any other failure counts as no SMB1 and sends the address on to the smbj attempt.
            source.mode = 0;
        }

        // SMB2/3 through smbj.
        if (source.mode == 0) {
            SMBClient client = newClient();

            try {
                // A successful connect alone marks the server as SMB2/3; the anonymous login only
                // decides autoConnect.
                Connection connection = client.connect(address, SMB_PORT);
                source.mode = 2;

                try {
                    Session session = connection.authenticate(AuthenticationContext.anonymous());
                    session.close();
                } catch (Exception e) {
                    // The server wants credentials.
                    source.autoConnect = true;
                }

                connection.close();
            } catch (Exception ignored) {
            } finally {
                // Each probe builds its own client and closes it here, also when connect throws.
                client.close();
            }
        }

        // An address where neither protocol answered gets a Host report but no NetworkSource.
        if (source.mode != 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        listener.onShareFound(source);
                    }
                }
            });
        }
    }

    /*
    SINGLE HOST CHECK
     */

    private void checkHost() {
        final String address = host.address;
        final int port = host.port > 0 ? host.port : SMB_PORT;

        // A null or empty address counts as unreachable without any network call.
        final boolean reachable = address != null && address.length() > 0 && isReachable(address, port, SMB_TIMEOUT);

        // Reachability is posted before the SMB check runs.
        postResult(!reachable);

        // An unreachable or cancelled check ends here, so onResultDetail never follows.
        if (!reachable || cancelled) {
            return;
        }

        final boolean hasUser = host.username != null && host.username.length() > 0;
        // errored starts true and is cleared only when some protocol answers.
        boolean errored = true;
        boolean unauthorized = false;

        // SMB2/3 first.
        SMBClient client = newClient();

        try {
            Connection connection = client.connect(address, port);
            // Connecting proves SMB2/3 support, so errored is cleared before the login is tried.
            errored = false;

            try {
                // A missing password is sent as an empty one, the domain is null, and with no user
                // name the login is anonymous.
                AuthenticationContext auth = hasUser ? new AuthenticationContext(host.username,
                        (host.password != null ? host.password : "").toCharArray(), null) :
                        AuthenticationContext.anonymous();
                Session session = connection.authenticate(auth);
                session.close();
            } catch (Exception e) {
                // Any failure while authenticating, not only a refused password, is reported as
                // unauthorized.
                unauthorized = true;
            }

            connection.close();
        } catch (Exception ignored) {
        } finally {
            client.close();
        }

        // SMB1 when the server speaks no SMB2.
        if (errored) {
            // Reached only when the smbj connect failed.
            try {
                NtlmPasswordAuthentication auth = hasUser ? new NtlmPasswordAuthentication(null,
                        host.username, host.password) : NtlmPasswordAuthentication.ANONYMOUS;
                SmbFile root = new SmbFile("smb://" + address + ":" + port + "/", auth);
                root.setConnectTimeout(SMB_TIMEOUT);
                root.setReadTimeout(SMB_TIMEOUT);
                root.listFiles();
                errored = false;
            } catch (SmbAuthException e) {
                // An authentication error proves SMB1 is spoken, so the host is unauthorized
                // rather than errored; any other exception leaves errored true.
                errored = false;
                unauthorized = true;
            } catch (Exception ignored) {
            }
        }

        // Possible outcomes: (true, false) no supported protocol, (false, true) login refused,
        // (false, false) connected and logged in.
        final boolean finalErrored = errored;
        final boolean finalUnauthorized = unauthorized;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.onResultDetail(finalErrored, finalUnauthorized);
                }
            }
        });
    }

    private void postResult(final boolean errored) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.onResult(errored);
                }
            }
        });
    }

    /*
    HELPERS
     */

    private static SMBClient newClient() {
        // Turns on smbj's multi-protocol negotiation with the BouncyCastle security provider; both
        // timeouts use SMB_TIMEOUT.
        SmbConfig config = SmbConfig.builder()
                .withSecurityProvider(new BCSecurityProvider())
                .withMultiProtocolNegotiate(true)
                .withTimeout(SMB_TIMEOUT, TimeUnit.MILLISECONDS)
                .withSoTimeout(SMB_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

        return new SMBClient(config);
    }

    /**
     * Tests only that a TCP connect to the port succeeds within timeout milliseconds; any
     * exception, such as a refused connection or an unresolvable name, gives false, and the socket
     * is closed either way.
     */
    private static boolean isReachable(String address, int port, int timeout) {
        Socket socket = new Socket();

        try {
            socket.connect(new InetSocketAddress(address, port), timeout);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static String toAddress(int address) {
        return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "." +
                ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
    }
}
