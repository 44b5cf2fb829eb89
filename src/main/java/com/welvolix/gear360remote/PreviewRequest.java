package com.welvolix.gear360remote;

import java.net.URI;

final class PreviewRequest {
    static String headers(URI stream) {
        String path = stream.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (stream.getRawQuery() != null) {
            path += "?" + stream.getRawQuery();
        }
        // Host always includes a port, using 80 when the URI has none.
        int port = stream.getPort() < 0 ? 80 : stream.getPort();
        return "GET " + path + " HTTP/1.1\r\nHost: " + stream.getHost() + ":" + port
                + "\r\nUser-Agent: Android Linux\r\nConnection: Keep-Alive\r\n\r\n";
    }
}
