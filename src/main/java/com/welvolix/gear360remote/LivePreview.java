/*
 * Streams live video from a camera on the local network and renders it onto a Surface through an
 * HEVC MediaCodec decoder. start() spawns one thread that runs run(). That thread tries each host
 * for up to three rounds, sends an HTTP request, validates the response header, unwraps chunked
 * bodies and hands the media to CameraStream. It then feeds each frame to the decoder. Other
 * threads block on awaitConnection, awaitReady and awaitStopped, which the preview thread releases
 * from its success path or its finally block. stop() sets a volatile flag and closes the shared
 * socket so that blocking reads fail and the thread exits quietly.
 */
package com.welvolix.gear360remote;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Network;
import android.os.Build;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class LivePreview {
    /**
     * Every callback runs on the CameraLivePreview thread, not on the thread that called start().
     */
    public interface Events {
        void status(String message);
        void dimensions(int width, int height);
        void ended();
    }

    private final Events events;
    private final PreviewConnectionReadiness connectionReady =
            new PreviewConnectionReadiness();
    /**
     * Counted down once, in run()'s finally block, after the codec and socket have been released.
     */
    private final CountDownLatch terminated = new CountDownLatch(1);
    private final PreviewReadiness readiness = new PreviewReadiness();
    /**
     * Written by the preview thread for each connection attempt and read by stop() on another
     * thread, which closes it to break a blocking connect or read.
     */
    private volatile Socket socket;
    private volatile boolean stopped;
    /**
     * Not volatile, so it must be set before start(); starting the thread makes the value visible
     * to it.
     */
    private boolean recordingStartup;
    private volatile boolean stopTransition;

    public LivePreview(Events events) { this.events = events; }

    // Marks the stream end that follows a user-requested Stop Video as
    // expected, so it is reported as such rather than as a stream fault.
    public void expectStopTransition() { stopTransition = true; }

    public void forRecordingStartup() { recordingStartup = true; }

    // Success means the camera accepted the preview HTTP request.  Recording
    // startup may then send StartRecord while the same stream continues.
    public boolean awaitConnection() throws InterruptedException {
        // stop() also signals connectionReady, so a waiting caller wakes early, and the stopped
        // check turns that wake-up into false.
        return connectionReady.await(PreviewTiming.READY_WAIT_SECONDS, TimeUnit.SECONDS) && !stopped;
    }

    // Success means the first decoded frame has been rendered.
    public boolean awaitReady() throws InterruptedException {
        return readiness.await(PreviewTiming.READY_WAIT_SECONDS, TimeUnit.SECONDS) && !stopped;
    }

    // Waits until the preview thread has closed its socket and finished.
    public boolean awaitStopped() throws InterruptedException {
        // Returns false if the preview thread has not run its finally block within 9 seconds.
        return terminated.await(9, TimeUnit.SECONDS);
    }
    /**
     * Null selects port 7679 and livestream_high.avi. Otherwise the URI's own port is used, or 80
     * when it has none. Like recordingStartup, set it before start().
     */
    private URI selectedUrl;

    public void select(URI url) { selectedUrl = url; }

    public void start(List<String> hosts, Network network, Surface surface) {
        new Thread(() -> run(hosts, network, surface), "CameraLivePreview").start();
    }

    /**
     * The flag is set before the close so that the exception the close causes in run() is neither
     * reported nor followed by events.ended().
     */
    public void stop() {
        stopped = true;
        connectionReady.ended();
        Socket current = socket;
        if (current != null) {
            try { current.close(); } catch (IOException ignored) {}
        }
    }

    private void run(List<String> hosts, Network network, Surface surface) {
        CameraStream stream = null; MediaCodec codec = null;
        boolean ready = false;
        try {
            // Each round tries every host in order and stops at the first one that yields a parsed
            // stream. With two hosts that both fail, that is six attempts and two one-second
            // pauses.
            for (int attempt = 0; attempt < PreviewTiming.ATTEMPTS && stream == null && !stopped; attempt++) {
                for (String host : hosts) {
                    if (stopped) return;
                    String stage = "connecting socket";
                    try {
                        events.status("Preview: opening " +
                                (selectedUrl == null ? "normal" : "selected") +
                                " stream; attempt " + (attempt + 1) + " of 3.");
                        InetAddress address = InetAddress.getByName(host);
                        // Rejects any address outside the private IPv4 ranges, such as 10/8 or
                        // 192.168/16, before a socket is created.
                        if (!address.isSiteLocalAddress()) {
                            throw new IOException("Camera address must be on the local network");
                        }
                        Socket candidate = network == null
                                ? new Socket(Proxy.NO_PROXY)
                                : network.getSocketFactory().createSocket();
                        // Published before connect() so that stop() can also abort a connection
                        // that is still in progress.
                        socket = candidate;
                        if (network == null) bindDirectInterface(candidate);
                        // The 7-second read timeout covers both the header and the later media
                        // reads; connect has its own 4-second limit.
                        candidate.setSoTimeout(PreviewTiming.READ_TIMEOUT_MS);
                        int port = selectedUrl == null ? 7679 : (selectedUrl.getPort() < 0 ? 80 : selectedUrl.getPort());
                        candidate.connect(new InetSocketAddress(address, port), PreviewTiming.CONNECT_TIMEOUT_MS);
                        if (stopped) return;
                        URI url = selectedUrl != null ? selectedUrl :
                                URI.create("http://" + host + ":7679/livestream_high.avi");
                        events.status("Preview: socket connected; requesting " +
                                url.getRawPath() + " on port " + (url.getPort() >= 0 ? url.getPort() : 80) +
                                " with Connection: Keep-Alive (original preview protocol).");
                        stage = "sending stream request";
                        candidate.getOutputStream().write(PreviewRequest.headers(url)
                                .getBytes(StandardCharsets.US_ASCII));
                        candidate.getOutputStream().flush();
                        // Use one input stream for the HTTP response and media.  The
                        // buffer may already hold body bytes after the header is read;
                        // opening a second wrapper here would discard them.
                        InputStream transport = new BufferedInputStream(candidate.getInputStream(),
                                256 * 1024);
                        stage = "waiting for HTTP response";
                        String response = readHttpHeader(transport);
                        PreviewHttp.validate(response);
                        // After the accepted HTTP response the camera keeps this
                        // socket open and emits AVI media.
                        connectionReady.accepted();
                        if (recordingStartup) {
                            events.status("Recording stream HTTP accepted; StartRecord may now proceed while metadata is pending.");
                        }
                        events.status("Camera stream HTTP accepted: " + response.split("\r\n")[0]);
                        // Case-insensitive substring check over the whole header block; any other
                        // body is passed through unchanged.
                        InputStream body = response.toLowerCase(Locale.US)
                                .contains("transfer-encoding: chunked") ? new Chunked(transport) : transport;
                        stage = "reading stream metadata";
                        // The stage label makes a failure while CameraStream parses its metadata
                        // show up as "reading stream metadata".
                        stream = new CameraStream(body);
                        // Leaves the host loop; the outer loop then ends because stream is no
                        // longer null.
                        break;
                    } catch (IOException ex) {
                        if (stopped) return;
                        // This exception escapes to the outer catch, so the retry loops are
                        // abandoned.
                        if (recordingStartup && connectionReady.isAccepted()) {
                            // Once the camera has accepted the request during
                            // recording startup, no replacement stream is opened;
                            // the failure ends the preview instead.
                            throw new IOException("Recording stream failed after HTTP acceptance; "
                                    + "no replacement stream retry: " + ex.getMessage(), ex);
                        }
                        events.status("Preview connection attempt failed while " + stage +
                                ": " + ex.getMessage());
                        // Closes the failed socket before the next host or round replaces it.
                        Socket current = socket;
                        if (current != null) try { current.close(); } catch (IOException ignored) {}
                    }
                }
                // The attempt < ATTEMPTS - 1 check skips the pause after the last round, which goes
                // straight to the failure below.
                if (stream == null && !stopped && attempt < PreviewTiming.ATTEMPTS - 1) {
                    // The camera's video service may not be listening yet;
                    // retry briefly before reporting a failure.
                    events.status("Waiting for camera video service; retry " + (attempt + 2) + " of 3.");
                    Thread.sleep(PreviewTiming.RETRY_DELAY_MS);
                }
            }
            if (stream == null) {
                if (stopped) {
                    return;
                }
                throw new IOException("Camera video service could not be opened after bounded retries. "
                        + "See the preceding stream error.");
            }
            if (stopped) return;
            // Decoder dimensions come from the stream metadata, not from the HTTP header.
            events.dimensions(stream.width, stream.height);
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, stream.width, stream.height);
            // Frames larger than the buffer the codec actually provides are rejected below rather
            // than truncated.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2_000_000);
            // KEY_LOW_LATENCY exists only from API 30 onward.
            if (Build.VERSION.SDK_INT >= 30) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            codec.configure(format, surface, null, 0);
            codec.start(); MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!stopped) {
                CameraStream.Frame f = stream.nextVideo();
                int input = -1;
                // Up to 200 waits of 10 ms each, about 2 seconds, for a free input buffer. Between
                // waits, ready output is rendered so the decoder can free input buffers.
                for (int i = 0; i < 200 && !stopped && input < 0; i++) {
                    input = codec.dequeueInputBuffer(10_000);
                    // A negative result, such as try-again or format-changed, ends the drain
                    // without rendering anything.
                    for (int out; (out = codec.dequeueOutputBuffer(info, 0)) >= 0;) {
                        codec.releaseOutputBuffer(out, true);
                        // Signals readiness only once, on the first rendered frame; later frames
                        // skip this.
                        if (!ready) {
                            ready = true;
                            readiness.frameRendered();
                            events.status("LIVE — receiving camera video");
                        }
                    }
                }
                if (stopped) {
                    return;
                }
                if (input < 0) {
                    // A live decoder should accept a frame within the bounded
                    // drain above.  Treat backpressure as a stream stall rather
                    // than discarding the frame.
                    throw new IOException("Video decoder stopped accepting frames");
                }
                ByteBuffer buffer = codec.getInputBuffer(input);
                if (buffer == null || buffer.capacity() < f.data.length) {
                    throw new IOException("Video frame exceeds decoder buffer");
                }
                // Resets the position to zero so the frame is written from the start of a possibly
                // reused buffer.
                buffer.clear();
                buffer.put(f.data);
                codec.queueInputBuffer(input, 0, f.data.length, f.timeUs, 0);
                // Waits up to 1 ms per output buffer after queueing, so frames appear with little
                // delay.
                for (int out; (out = codec.dequeueOutputBuffer(info, 1_000)) >= 0;) {
                    codec.releaseOutputBuffer(out, true);
                    if (!ready) {
                        ready = true;
                        readiness.frameRendered();
                        events.status("LIVE — receiving camera video");
                    }
                }
            }
        } catch (Exception ex) {
            // When stop() was called, the exception usually comes from the closed socket and is
            // not reported.
            if (!stopped) {
                // A Stop Video ends the stream while the next frame is awaited;
                // report that boundary distinctly from malformed media.
                if (stopTransition && isNormalStopTransition(ex)) {
                    events.status("Preview stream ended during Stop Video; normal preview will reopen after stop confirmation. "
                            + "Detail: " + ex.getMessage());
                } else {
                    events.status("Live view stopped: " + ex.getClass().getSimpleName() +
                            ": " + ex.getMessage());
                }
            }
        } finally {
            // Waiters are released first. terminated is counted down only after the codec and
            // socket are closed, so a true result from awaitStopped means both are released.
            connectionReady.ended();
            readiness.ended();
            cleanup(codec); if (socket != null) try { socket.close(); } catch (IOException ignored) {}
            terminated.countDown();
            if (!stopped) {
                // Only an end that was not requested through stop() is reported.
                events.ended();
            }
        }
    }

    private static boolean isNormalStopTransition(Exception failure) {
        // Stream ends that a deliberate Stop Video produces; run() treats them
        // as such only after expectStopTransition().
        return failure instanceof CameraStream.FrameBoundaryException
                || failure instanceof EOFException;
    }

    private static void cleanup(MediaCodec codec) {
        if (codec != null) {
            // Any exception from stop() is ignored so that release() still runs.
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
        }
    }

    /**
     * Binds the local end to the first running interface whose name contains "p2p" and that has a
     * private IPv4 address, using an ephemeral port 0. With no match the socket stays unbound and
     * uses default routing.
     */
    private static void bindDirectInterface(Socket socket) throws IOException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface candidate = interfaces.nextElement();
            if (!candidate.isUp()) continue;
            String name = candidate.getName().toLowerCase(Locale.US);
            if (!name.contains("p2p")) continue;
            Enumeration<InetAddress> addresses = candidate.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    socket.bind(new InetSocketAddress(address, 0));
                    return;
                }
            }
        }
    }

    // Reads the HTTP header up to and including the blank line, one byte at a
    // time, limited to 16 KiB so no media bytes are consumed.
    static String readHttpHeader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A rolling window of the last four bytes: each shift drops the oldest byte. After CR LF
        // CR LF it equals 0x0D0A0D0A.
        int tail = 0;
        for (int i = 0; i < 16_384; i++) {
            int next;
            try { next = in.read(); }
            catch (SocketTimeoutException ex) {
                // Rethrown with the number of bytes received, so the status message shows how far
                // the header got.
                throw new SocketTimeoutException("HTTP header timed out after " +
                        out.size() + " bytes");
            }
            if (next < 0) throw new EOFException("Camera closed HTTP header after " + out.size() + " bytes");
            out.write(next); tail = (tail << 8) | next;
            if (tail == 0x0D0A0D0A) return out.toString("US-ASCII");
        }
        throw new IOException("Camera HTTP header too long");
    }

    /**
     * Decodes HTTP chunked transfer encoding. Each chunk is a hex size line with an optional ";"
     * extension, then that many data bytes, then an empty line. A zero size ends the body.
     */
    static final class Chunked extends InputStream {
        private final InputStream in;
        private long remaining; private boolean end, first = true;
        Chunked(InputStream in) { this.in = in; }

        /**
         * Reads up to LF and trims, which also removes the CR. Lines longer than 4096 bytes are
         * rejected.
         */
        private String line() throws IOException {
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < 4096; i++) {
                int next = in.read(); if (next < 0) throw new EOFException();
                if (next == '\n') return value.toString().trim();
                value.append((char) next);
            }
            throw new IOException("Chunk header too long");
        }

        private boolean prepare() throws IOException {
            if (end) return false;
            if (remaining > 0) return true;
            // Every chunk except the first must be preceded by the empty line that ends the
            // previous chunk's data.
            if (!first && !line().isEmpty()) throw new IOException("Invalid chunk separator");
            first = false;
            try {
                // For example, "1a2;name=x" becomes "1a2", which is 418 bytes.
                remaining = Long.parseLong(line().split(";", 2)[0].trim(), 16);
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid HTTP chunk", ex);
            }
            // Sizes above 64 MiB are rejected before any data is read.
            if (remaining < 0 || remaining > 64 * 1024 * 1024) throw new IOException("Invalid HTTP chunk size");
            // The zero-size chunk makes every later read return -1 without reading the trailer
            // that follows it.
            if (remaining == 0) { end = true; return false; }
            return true;
        }

        @Override public int read() throws IOException {
            if (!prepare()) return -1;
            int value = in.read(); if (value < 0) throw new EOFException();
            remaining--; return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (!prepare()) return -1;
            // Capping the read at remaining keeps it from crossing into the next chunk's
            // separator. The cast cannot overflow because the value never exceeds length.
            int result = in.read(buffer, offset, (int) Math.min(length, remaining));
            if (result < 0) throw new EOFException();
            remaining -= result; return result;
        }
    }
}
