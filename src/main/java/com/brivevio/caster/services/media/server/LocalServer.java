/*
 * Runs a small HTTP server on a background listener thread that hands each accepted socket to its
 * own worker thread. Construction opens the server socket on the given port. It then builds an
 * HTTP service with date, server, content and connection-control response interceptors, and
 * registers one handler for every path, chosen by the type string. The listener loops on accept
 * and binds each socket to a connection; each worker serves requests on that connection until it
 * closes or fails. The handler fields and the stop flag are shared between the outer object and
 * the listener thread.
 */
package com.brivevio.caster.services.media.server;

import android.content.ContentResolver;

import com.brivevio.caster.services.media.http.MediaFileHandler;
import com.brivevio.caster.services.media.http.SmbStreamHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Simple not thread-safe web server designed to run on a background thread.
 */
public class LocalServer
{
    private final ContentResolver contentResolver;
    /**
     * Set only when the type is "media", otherwise stays null. The listener's constructor assigns
     * it, so it is already set when the LocalServer constructor returns.
     */
    public MediaFileHandler mediaHandler = null;
    /**
     * Set only when the type is "proxy", otherwise stays null; assigned before the LocalServer
     * constructor returns.
     */
    public SmbStreamHandler proxyHandler = null;
    /**
     * Read by the listener loop, which checks it before each blocking accept.
     */
    private boolean stopped = false;

    /**
     * live server that listens on the desired port.
     */
    public LocalServer(final int port, final String type, ContentResolver contentResolver) throws IOException
    {
        // Must be assigned before the listener is created, because the listener's constructor
        // passes it to the media handler.
        this.contentResolver = contentResolver;
        // A bind failure on the port surfaces here as IOException from the listener constructor,
        // before any thread has started.
        Thread t = new LocalServer.ListenerThread(port, type);
        // Non-daemon, so the listener keeps the process alive while it waits for connections.
        t.setDaemon(false);
        t.start();
    }

    public void stop()
    {
        // Takes effect only when the listener next tests its loop condition. A listener already
        // blocked in accept still hands off the next connection before it exits.
        stopped = true;
    }

    private class ListenerThread extends Thread
    {
        private final HttpService service;
        private final HttpParams params;
        private final ServerSocket serverSocket;

        ListenerThread(final int port, String type) throws IOException
        {
            // create the socket
            serverSocket = new ServerSocket(port);
            // Set up HTTP params
            params = new BasicHttpParams();
            // SO_TIMEOUT 0 lets reads on accepted sockets wait without a time limit. TCP_NODELAY
            // sends small response writes at once instead of batching them.
            params
                    .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0)
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                    .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Caster");

            // Set up the HTTP protocol processor
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());

            // Set up request handlers
            HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();

            // The "*" pattern matches every request URI, so the single handler serves all paths.
            // Any other type registers nothing and leaves both handler fields null. A null type
            // throws NullPointerException from the switch.
            switch (type)
            {
                case "proxy":
                    proxyHandler = new SmbStreamHandler();
                    registry.register("*", proxyHandler);

                    break;
                case "media":
                    mediaHandler = new MediaFileHandler(contentResolver);
                    registry.register("*", mediaHandler);

                    break;
            }

            // Set up the HTTP service
            service = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
            service.setParams(params);
            service.setHandlerResolver(registry);
        }

        public void run()
        {
            while (!Thread.interrupted() && !stopped)
            {
                try
                {
                    // Listen to the socket for a connection
                    Socket socket = this.serverSocket.accept();
                    DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                    // Binding applies the shared params, such as the buffer size and no-delay
                    // flag, to the accepted socket.
                    conn.bind(socket, this.params);
                    // Start worker thread
                    Thread t = new LocalServer.ConnectionWorker(this.service, conn);
                    // Workers are daemon threads, so open connections do not keep the process
                    // alive.
                    t.setDaemon(true);
                    t.start();
                }
                catch (IOException e)
                {
                    // Any accept or bind failure, such as a closed server socket, ends the
                    // listener for good.
                    break;
                }
            }
        }
    }

    private static class ConnectionWorker extends Thread
    {
        private final HttpService service;
        private final HttpServerConnection connection;

        ConnectionWorker(final HttpService service, final HttpServerConnection connection)
        {
            super();
            this.service = service;
            this.connection = connection;
        }

        public void run()
        {
            // One context is reused for every request on this connection.
            HttpContext context = new BasicHttpContext(null);

            try
            {
                // Keeps serving requests on a kept-alive connection until the connection reuse
                // strategy or the connection-control interceptor leads to it closing.
                while (!Thread.interrupted() && this.connection.isOpen())
                {
                    this.service.handleRequest(this.connection, context);
                }
            }
            catch (Exception ex)
            {
                // Ignore
            }
            finally
            {
                try
                {
                    // Runs whether the loop ended normally or on an exception, so the socket is
                    // always released; errors from the shutdown itself are dropped.
                    this.connection.shutdown();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }
}
