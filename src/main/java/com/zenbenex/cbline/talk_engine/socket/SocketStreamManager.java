/*
 * Owns one TCP connection. start runs run on a fresh thread, which connects to the host and port
 * of the server URL, calls the InputStreamReader in a loop to consume packets, and reports opened,
 * closed or error to the ConnectionListener. Queued writes and the input shutdown done by stop
 * share a single-thread executor, so they keep their order and never block the caller. isStopped
 * is volatile because stop sets it from another thread while the reader loop polls it between
 * packets.
 */
package com.zenbenex.cbline.talk_engine.socket;

import com.zenbenex.utils.SLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketStreamManager implements Runnable {

    private static final String TAG = "SocketStreamManager";
    private final ExecutorService execService;

    public SocketStreamManager(String socketServer, InputStreamReader inputStreamReader, ConnectionListener connectionListener) {
        // Its one thread ends when idle for a minute, so an instance whose connection is over
        // holds none.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        this.execService = executor;
        this.socketServer = socketServer;
        this.inputStreamReader = inputStreamReader;
        this.connectionListener = connectionListener;
    }

    /**
     * Written by the reader thread and read by the stop task on the executor thread; null before
     * connecting and after run ends.
     */
    private Socket socket;
    private ConnectionListener connectionListener;
    private volatile boolean isStopped;

    /**
     * Null until the socket connects; while it is null, both send methods drop their data
     * silently.
     */
    private OutputStream outputStream;
    private InputStreamReader inputStreamReader;
    private String socketServer;

    @Override
    public void run() {
        try {
            SLog.d(TAG, "start opening");
            // A malformed address throws MalformedURLException, an IOException, and so reaches
            // onConnectionError; socketServer also needs an explicit port, as getPort returns -1
            // otherwise and InetSocketAddress rejects it with an unchecked exception.
            URL serverAddress = new URL(socketServer);
            int port = serverAddress.getPort();
            String host = serverAddress.getHost();
            socket = new Socket();
            // Waits at most 10000 ms; a timeout is an IOException and is reported as a connection
            // error.
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            connectionListener.onConnectionOpened(this);
            SLog.d(TAG, "open");
            while (!isStopped) {
                inputStreamReader.readPacket(inputStream);
            }
            SLog.d(TAG, "closing");
            // stop() was seen between two packets, before its shutdown could end a read: that is
            // a close all the same.
            connectionListener.onConnectionClosed(this);
        } catch (EOFException eof) {
            eof.printStackTrace();
            if (!isStopped) {
                connectionListener.onConnectionError(this, eof);
            } else {
                connectionListener.onConnectionClosed(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
            connectionListener.onConnectionError(this, e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            SLog.d(TAG, "exit");
            // isStopped is never cleared again, so each instance serves a single connection.
            isStopped = true;
            socket = null;
        }
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * The flag is set before the shutdown is queued, so an end of stream caused by that shutdown
     * is reported as a close, not an error.
     */
    public void stop() {
        isStopped = true;
        execService.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.shutdownInput();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void sendData(final byte[] bytes) {
        if (outputStream != null && bytes != null && bytes.length > 0) {
            execService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        outputStream.write(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public interface InputStreamReader {
        void readPacket(InputStream inputStream) throws IOException;
    }

    public interface ConnectionListener {
        void onConnectionOpened(SocketStreamManager socketStreamManager);
        void onConnectionError(SocketStreamManager socketStreamManager, Throwable e);
        void onConnectionClosed(SocketStreamManager socketStreamManager);
    }

    /**
     * Writes on the caller's thread and passes IOException to it; the lock only orders concurrent
     * sendDataSync calls, because sendData's queued writes take no lock.
     */
    public void sendDataSync(byte[] bytes) throws IOException {
        if (outputStream != null && bytes != null && bytes.length > 0) {
            synchronized (outputStream) {
                outputStream.write(bytes);
            }
        }
    }
}
