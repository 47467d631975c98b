package com.aldaria.lapoenya;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for an internet radio server, which can't be had here. On 127.0.0.1 it serves:
 * /stream, an endless audio stream that loops one audio file; /7.html, the stream's status page
 * ("current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * counted from the real connections); and every other file of its folder as a download.
 * Tests and the start run it; the playlists' stream entries point at it.
 */
public final class StreamServer {

    public static final int PORT = 8600;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;

    private final HttpServer server;
    private final File folder;
    private final String streamFile;
    private final String songTitle;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    /** Serves the files of the folder; the stream loops streamFile, with songTitle on the status page. */
    public StreamServer(File folder, String streamFile, String songTitle, int port) throws IOException {
        this.folder = folder;
        this.streamFile = streamFile;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String page;
                synchronized (this) {
                    page = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + listenerAddresses.size() + "," + BITRATE + "," + songTitle + "</body></html>";
                }
                send(exchange, "text/html", page.getBytes("UTF-8"));
            }
            else if (path.equals("/stream")) {
                stream(exchange);
            }
            else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                }
                else {
                    send(exchange, "audio/mpeg", Files.readAllBytes(file.toPath()));
                }
            }
        }
        finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, streamFile).toPath());
        synchronized (this) {
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(audio);
                out.flush();
                Thread.sleep(1000);
            }
        }
        catch (IOException | InterruptedException e) {
            // the listener went away
        }
        finally {
            synchronized (this) {
                --currentListeners;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
