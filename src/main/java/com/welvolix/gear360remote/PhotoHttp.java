/*
 * Sends one HTTP/1.0 request per call over a socket made from the given Android Network, then
 * parses the status line, headers and body into a CameraPhoto.Reply. A request with a body becomes
 * a SOAP POST and one without becomes a GET; a GET to the device description URI also carries
 * identification headers. The body is read by chunked encoding, by Content-Length or until the
 * connection closes, always within 1 MiB, with header lines capped at 8192 bytes and header text
 * at 32 KiB.
 */
package com.welvolix.gear360remote;

import android.net.Network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Plain HTTP/1.0 transport for the camera's photo requests, bound to the camera Wi-Fi network.
final class PhotoHttp implements CameraPhoto.Transport {
    private final Network network;
    /**
     * Derived from descriptionUrl by CameraPhoto.local; exchange compares each request URI against
     * it to decide on the extra headers.
     */
    private final URI description;

    PhotoHttp(Network network, String descriptionUrl) throws IOException {
        this.network = network;
        description = CameraPhoto.local(descriptionUrl);
    }

    @Override
    public CameraPhoto.Reply exchange(URI uri, String action, byte[] body) throws Exception {
        if (network == null) {
            throw new IOException("Camera Wi-Fi network unavailable");
        }
        // The socket comes from the network's own factory, so traffic goes over that network even
        // when another one is the default.
        try (Socket socket = network.getSocketFactory().createSocket()) {
            int port = uri.getPort() < 0 ? 80 : uri.getPort();
            // Connecting may take up to 5 seconds, and each read may then block up to 15 seconds.
            socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
            socket.setSoTimeout(15000);
            String request = headers(uri, action, body, uri.equals(description));
            OutputStream writer = socket.getOutputStream();
            writer.write(request.getBytes(StandardCharsets.US_ASCII));
            if (body != null) {
                writer.write(body);
            }
            writer.flush();
            // The socket closes when this block ends, so the whole reply must be read before
            // returning.
            return read(new BufferedInputStream(socket.getInputStream()));
        }
    }

    static String headers(URI uri, String action, byte[] body, boolean descriptionRequest) {
        String target = uri.getRawPath();
        if (target == null || target.isEmpty()) {
            target = "/";
        }
        if (uri.getRawQuery() != null) {
            target += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder()
                .append(body == null ? "GET" : "POST").append(" ").append(target).append(" HTTP/1.0\r\n");
        // Only a plain GET of the device description carries these identification headers.
        if (descriptionRequest && body == null) {
            request.append("User-Agent: SEC_RVF_ML_UNKNOWN\r\nAccess-Method: manual\r\n");
        }
        // Host carries only the host name, without the port.
        request.append("Host: ").append(uri.getHost()).append("\r\nConnection: close\r\n");
        if (body != null) {
            request.append("Content-Type: text/xml; charset=\"utf-8\"\r\n")
                    .append("SOAPAction: \"").append(action).append("\"\r\n")
                    .append("Content-Length: ").append(body.length).append("\r\n");
        }
        return request.append("\r\n").toString();
    }

    static CameraPhoto.Reply read(InputStream stream) throws IOException {
        String status = line(stream);
        String[] parts = status.split(" ");
        // Only HTTP/1.0 or HTTP/1.1 with a three-digit code is accepted; the code is returned as
        // is, so error codes do not throw here.
        if (parts.length < 2 || !parts[0].matches("HTTP/1\\.[01]") || !parts[1].matches("[0-9]{3}")) {
            throw new IOException("Invalid camera HTTP status");
        }
        int code = Integer.parseInt(parts[1]);
        Map<String, String> headers = new HashMap<>();
        int headerBytes = 0;
        for (String line = line(stream); !line.isEmpty(); line = line(stream)) {
            // The count covers header characters without line endings, and the limit is 32768.
            headerBytes += line.length();
            if (headerBytes > 32 * 1024) {
                throw new IOException("Camera headers too large");
            }
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped; names are lowercased and a
            // repeated name keeps its last value.
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                // Any chunk extension after ";" is ignored, so "1a;x=y" gives a 26-byte chunk; no
                // trailer lines are read after the zero chunk.
                String token = line(stream).split(";", 2)[0].trim();
                long size;
                try {
                    size = Long.parseLong(token, 16);
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid camera chunk", e);
                }
                if (size == 0) {
                    break;
                }
                copy(stream, content, size);
                // Each chunk's data must be followed directly by an empty line.
                if (!line(stream).isEmpty()) {
                    throw new IOException("Invalid chunk ending");
                }
            }
        } else if (headers.containsKey("content-length")) {
            long length;
            try {
                length = Long.parseLong(headers.get("content-length"));
            } catch (NumberFormatException e) {
                throw new IOException("Invalid content length", e);
            }
            copy(stream, content, length);
        } else {
            // With neither chunking nor a length, the body runs until the camera closes the
            // connection.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The check comes before the write, so the collected body never exceeds 1 MiB.
                if (content.size() + read > 1024 * 1024) {
                    throw new IOException("Camera response too large");
                }
                content.write(buffer, 0, read);
            }
        }
        return new CameraPhoto.Reply(code, content.toByteArray());
    }

    private static void copy(InputStream stream, ByteArrayOutputStream output, long length) throws IOException {
        // The limit counts bytes already collected, so chunks share one 1 MiB budget; after
        // 1,000,000 bytes only 48,576 more are allowed, and a negative length is rejected.
        if (length < 0 || length > 1024 * 1024 - output.size()) {
            throw new IOException("Camera response too large");
        }
        byte[] buffer = new byte[4096];
        long remaining = length;
        while (remaining > 0) {
            // Each read asks for at most the bytes still remaining, so nothing past this body is
            // consumed.
            int read = stream.read(buffer, 0, (int) Math.min(remaining, buffer.length));
            if (read < 0) {
                throw new EOFException("Incomplete camera response");
            }
            output.write(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * Reading one byte at a time never consumes body bytes past the line end; every carriage
     * return is removed, and end of stream before a newline fails.
     */
    private static String line(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            int read = stream.read();
            if (read == -1) {
                throw new EOFException("Incomplete camera HTTP header");
            }
            if (read == '\n') {
                return output.toString("US-ASCII").replace("\r", "");
            }
            if (output.size() >= 8192) {
                throw new IOException("Camera HTTP line too long");
            }
            output.write(read);
        }
    }
}
