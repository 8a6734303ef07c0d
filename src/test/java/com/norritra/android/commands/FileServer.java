/*
 * Lets download tests run real HTTP against in-memory files. Tests fill files, keyed by request
 * path, before starting a download and read requests() afterwards. chunkDelayMs and ignoresRange
 * can be changed between downloads because the server threads read them on each request.
 */
package com.norritra.android.commands;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain HTTP file server on this machine that honours "Range: bytes=N-", unless told to ignore
 * it, and answers 416 to a range that starts past the end. It records each
 * request's path and range, and can send a file slowly so that a download can be stopped midway.
 */
public class FileServer {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Each entry is "path range", such as "/files/part.bin bytes=300-", or "/files/a.bin null"
     * when no Range header was sent; it is guarded by its own lock because server threads add
     * while the test thread copies.
     */
    public final List<String> requests = new ArrayList<>();
    /**
     * Volatile because the handler reads it on server threads while tests set it.
     */
    public volatile long chunkDelayMs = 0;
    public volatile boolean ignoresRange = false;
    private final HttpServer server;

    public FileServer() throws IOException {
        // Port 0 lets the system pick a free port; baseUrl reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            synchronized (requests) {
                requests.add(path + " " + range);
            }
            byte[] file = files.get(path);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Reads only the "bytes=N-" form: "bytes=300-" gives 300. With no header, or when told
            // to ignore ranges, it sends from byte 0.
            int from = range == null || ignoresRange ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            // A range starting at 0 is always served, even for an empty file, so only a start past
            // byte 0 can get 416.
            if (from > 0 && from >= file.length) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            byte[] body = Arrays.copyOfRange(file, from, file.length);
            // 206 answers an honoured range and 200 the whole file, each with the exact body
            // length.
            exchange.sendResponseHeaders(range == null || ignoresRange ? 200 : 206, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 1024 bytes at a time and flushes each chunk, sleeping between chunks so a
                // download can be stopped midway.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (chunkDelayMs > 0)
                        Thread.sleep(chunkDelayMs);
                }
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
