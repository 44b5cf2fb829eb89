/*
 * Sends one HTTP request per call on a new socket from the given factory. It connects with a 5 s
 * timeout, writes headers from `PhotoHttp.headers` and any body, and parses the reply with
 * `PhotoHttp.read`. `finish` then drains trailing bytes under a time and byte limit and logs how
 * the exchange closed. `description` is fixed at construction from the camera's description URL,
 * and each request URI is compared to it to set the last header argument.
 */
package com.welvolix.gear360remote;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/** Minimal phone-side HTTP/1.1 client for the camera's video service. */
final class VideoHttp implements CameraPhoto.Transport {
    private final SocketFactory sockets;
    /**
     * Built once from the camera's description URL; a URL that is not a private IPv4 address makes
     * the constructor throw IOException.
     */
    private final URI description;
    private final CameraPhoto.Log log;

    VideoHttp(SocketFactory sockets, String descriptionUrl, CameraPhoto.Log log) throws IOException {
        this.sockets = sockets;
        this.description = CameraPhoto.local(descriptionUrl);
        this.log = log;
    }

    @Override public CameraPhoto.Reply exchange(URI uri, String action, byte[] body) throws Exception {
        // Try-with-resources closes the socket after `finish` or on any exception, so connections
        // are never reused between calls.
        try (Socket socket = sockets.createSocket()) {
            // getPort returns -1 when the URI has no port, which falls back to 80.
            socket.connect(new InetSocketAddress(uri.getHost(),
                    uri.getPort() < 0 ? 80 : uri.getPort()), 5000);
            // The 15 s read limit covers reading the reply; `finish` later replaces it with
            // shorter per-read limits.
            socket.setSoTimeout(15_000);
            OutputStream out = socket.getOutputStream();
            out.write(PhotoHttp.headers(uri, action, body, uri.equals(description))
                    .getBytes(StandardCharsets.US_ASCII));
            if (body != null) out.write(body);
            out.flush();
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            CameraPhoto.Reply reply = PhotoHttp.read(in);
            // Runs only after a reply has parsed; if `read` throws, the socket is simply closed by
            // the try block.
            finish(socket, in, log);
            return reply;
        }
    }

    /**
     * After the response has been read, close the exchange in a bounded way:
     * drain trailing bytes for at most one second or 8 KiB.
     */
    static void finish(Socket socket, InputStream in, CameraPhoto.Log log) {
        // Stays as the reported reason when the loop stops on the deadline check or a read times
        // out.
        String reason = "one-second close limit";
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        int drained = 0;
        try {
            // Half-closes the socket so the peer sees the end of the request, while reading can
            // still continue.
            socket.shutdownOutput();
            byte[] buffer = new byte[1024];
            String ending = "peer EOF";
            for (; ; ) {
                if (drained >= 8 * 1024) {
                    reason = ending;
                    break;
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                // The read timeout tracks the time left and is never below 1 ms, because 0 would
                // mean wait forever; with 300 ms left, the read waits at most 300 ms.
                socket.setSoTimeout((int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
                // The length is capped so the total never passes 8192; after 8000 bytes, one read
                // takes at most 192.
                int count = in.read(buffer, 0, Math.min(buffer.length, 8 * 1024 - drained));
                if (count < 0) {
                    reason = ending;
                    break;
                }
                drained += count;
                // Reaching exactly 8192 relabels the ending, so the cap check at the top of the
                // next pass reports the byte limit instead of EOF.
                if (drained == 8 * 1024) ending = "trailing-byte limit";
            }
        } catch (SocketTimeoutException expected) {
            // Deadline elapsed; the response was already complete.
        } catch (IOException closeProblem) {
            reason = "close error: " + closeProblem.getClass().getSimpleName();
        }
        // Logged once per exchange, whichever way draining ended.
        log.note("Video HTTP: response complete; " + reason + "; trailing bytes=" +
                drained + ". No command retry.");
    }
}
