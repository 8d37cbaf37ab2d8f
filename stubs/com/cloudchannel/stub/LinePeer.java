/*
 * Part of the stand-ins for the two cloud-game data channels (com.tencent.wdminisdk.WDDataChannel and
 * com.kapai.cmclib.MsgManager), which no registry serves: the link between the two ends of a cloud game, each an app
 * process, over one TCP connection on this machine. Each message is one line of text; what one end sends reaches
 * the other end only, never its sender. With no peer connected a message is dropped with a log line.
 */
package com.cloudchannel.stub;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class LinePeer {
    private static final long RETRY_MS = 100;

    public interface Listener {
        default void onConnected() {
        }

        void onLine(String line);

        default void onDisconnected() {
        }
    }

    private final String tag;
    private final Listener listener;
    private volatile Writer out;
    private boolean started;

    public LinePeer(String tag, Listener listener) {
        this.tag = tag;
        this.listener = listener;
    }

    /** Listens on 127.0.0.1:port and serves one peer at a time. */
    public void listen(int port) {
        start("listen " + port, () -> {
            try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                serveEach(server);
            } catch (IOException e) {
                Log.e(tag, "cannot listen on 127.0.0.1:" + port + ": " + e);
            }
        });
    }

    /** Connects to host:port, and again after each failure or disconnection. */
    public void connect(String host, int port) {
        start("connect " + host + ":" + port, () -> {
            Log.i(tag, "connecting to " + host + ":" + port + " until the peer is there");
            while (true) {
                connectOnce(host, port);
                pause();
            }
        });
    }

    /** Listens on 127.0.0.1:port; while the peer listens there, connects to it instead. */
    public void listenOrConnect(int port) {
        start("link " + port, () -> {
            while (true) {
                try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                    serveEach(server);
                } catch (IOException taken) {
                    // The peer listens there.
                    connectOnce(InetAddress.getLoopbackAddress().getHostAddress(), port);
                }
                pause();
            }
        });
    }

    public boolean isConnected() {
        return out != null;
    }

    /** Writes the line to the peer; false, with a log line, when no peer is connected or the write fails. */
    public boolean send(String line) {
        Writer target = out;
        if (target == null) {
            Log.w(tag, "no peer connected; message dropped: " + line);
            return false;
        }
        try {
            synchronized (target) {
                target.write(line);
                target.write('\n');
                target.flush();
            }
            return true;
        } catch (IOException e) {
            Log.w(tag, "sending failed (" + e + "); message dropped: " + line);
            return false;
        }
    }

    private synchronized void start(String what, Runnable link) {
        if (started) {
            Log.i(tag, "already linked; " + what + " ignored");
            return;
        }
        started = true;
        Thread thread = new Thread(link, tag + " " + what);
        thread.setDaemon(true);
        thread.start();
    }

    /** Never returns: a failed accept or a dropped peer only ends that connection. */
    private void serveEach(ServerSocket server) {
        Log.i(tag, "listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                serve(socket, "peer connected from");
            } catch (IOException e) {
                Log.w(tag, "peer connection ended: " + e);
            }
        }
    }

    private void connectOnce(String host, int port) {
        try (Socket socket = new Socket(host, port)) {
            serve(socket, "connected to");
        } catch (IOException noPeerYet) {
            // tried again after a pause
        }
    }

    private void serve(Socket socket, String how) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        Log.i(tag, how + " " + socket.getRemoteSocketAddress());
        listener.onConnected();
        try {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    listener.onLine(line);
                } catch (RuntimeException e) {
                    Log.e(tag, "receiver failed on " + line, e);
                }
            }
        } finally {
            out = null;
            Log.i(tag, "peer disconnected");
            listener.onDisconnected();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(RETRY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
