/*
 * A JDK HttpServer on a free loopback port serves registered byte arrays by path and honours a
 * Range start, so clients can resume. Tests put a file and use the returned URL. They may arm a
 * one-shot hold that stops the next unranged response at half the body until the test opens the
 * latch. lastRange keeps the last Range header per path for assertions.
 */
package com.selteto.common.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Test helper: serves byte arrays on 127.0.0.1 with Range support; a file may be held half-sent. */
public final class ByteServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    /**
     * An empty string means the last request to that path had no Range header.
     */
    final Map<String, String> lastRange = new ConcurrentHashMap<>();

    public ByteServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // Each request on its own thread, so a held response does not hold the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String put(String name, byte[] body) {
        files.put("/" + name, body);
        return url(name);
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The next full response of this file stops after its first half until the latch opens. */
    public CountDownLatch holdHalfway(String name) {
        CountDownLatch latch = new CountDownLatch(1);
        holds.put("/" + name, latch);
        return latch;
    }

    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // A deterministic, varying pattern, so a misplaced byte range changes both the content and
        // the MD5.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + 7);
        return data;
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = files.get(path);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange.put(path, range == null ? "" : range);
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of bytes=N- is parsed; anything after the dash is ignored and the
            // body is sent from N to its end. For bytes=150000- on a 300000-byte body, the headers
            // say bytes 150000-299999/300000 with length 150000.
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            ex.sendResponseHeaders(206, body.length - from);
        } else {
            ex.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            // Only a request from byte 0 takes the hold, so a ranged resume is never held, and
            // each hold applies once.
            CountDownLatch hold = from == 0 ? holds.remove(path) : null;
            // Without a hold, half is the full length and the rest is written in one go. With a
            // hold, a 300000-byte body stops after 150000 bytes.
            int half = hold != null ? body.length / 2 : body.length;
            out.write(body, from, half - from);
            out.flush();
            if (hold != null) {
                try {
                    // Waits at most 20 seconds, then sends the rest even if the latch was never
                    // opened.
                    hold.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                out.write(body, half, body.length - half);
            }
        } catch (IOException ignored) {
            // the client went away (paused or canceled)
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
