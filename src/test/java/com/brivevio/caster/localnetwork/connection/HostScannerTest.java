/*
 * Checks that the SMB host check tells an address nobody answers on apart from one that answers
 * but never speaks SMB, using two loopback ports. Each check runs HostScanner on its own thread,
 * records every callback as a string, waits for the thread, then drains the Robolectric main
 * looper so callbacks queued there are recorded before the list is compared.
 */
package com.brivevio.caster.localnetwork.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brivevio.caster.localnetwork.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Adding an SMB host checks it first: unreachable, or reachable but speaking no SMB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostScannerTest {

    @Test
    public void checkTellsUnreachableFromNotSmb() throws Exception {
        // Port 0 lets the system pick a free port, so a connection succeeds here and is dropped
        // with no SMB reply.
        final ServerSocket notSmb = new ServerSocket(0);
        Thread closer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop only ends when notSmb.close() in the finally makes accept throw,
                    // and that exception is swallowed.
                    while (true) {
                        Socket socket = notSmb.accept();
                        socket.close();
                    }
                } catch (Exception ended) {
                }
            }
        });
        // A daemon thread cannot keep the test JVM alive if accept is still blocked.
        closer.setDaemon(true);
        closer.start();
        int closedPort;
        // Binding and at once closing a socket gives a port that was just free and now has no
        // listener, so connecting to it is refused.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        try {
            // An unreachable host produces only onResult with errored true and no detail call.
            assertEquals("[result true]", check(closedPort));
            // A reachable non-SMB host reports no error in onResult, then a detail that is errored
            // but not unauthorized.
            assertEquals("[result false, detail true false]", check(notSmb.getLocalPort()));
        } finally {
            notSmb.close();
        }
    }

    private static String check(int port) throws Exception {
        Host host = new Host();
        host.address = "127.0.0.1";
        host.port = port;
        final List<String> events = new ArrayList<>();
        Thread thread = new Thread(new HostScanner(host, new HostScanner.ScanCallback() {
            @Override
            public void onResult(boolean errored) {
                events.add("result " + errored);
            }

            @Override
            public void onResultDetail(boolean errored, boolean unauthorized) {
                events.add("detail " + errored + " " + unauthorized);
            }
        }));
        thread.start();
        // The join is capped at 60 seconds, so a hung scan fails the assertion instead of hanging
        // the test.
        thread.join(60000);
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }
}
