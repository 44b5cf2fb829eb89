/*
 * Wraps another transport and remembers replies to discovery requests, which are calls with
 * neither action nor body. Only status-200 replies are kept, for up to four URIs. Other calls pass
 * straight through, and the synchronized method serialises every exchange and every map access.
 */
package com.welvolix.gear360remote;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** Caches successful video service discovery replies (requests without action or body) per URI. */
final class VideoServiceTransport implements CameraPhoto.Transport {
    private final CameraPhoto.Transport delegate;
    private final CameraPhoto.Log log;
    private final Map<URI, CameraPhoto.Reply> discovery = new HashMap<>();

    VideoServiceTransport(CameraPhoto.Transport delegate, CameraPhoto.Log log) {
        this.delegate = delegate;
        this.log = log;
    }

    @Override public synchronized CameraPhoto.Reply exchange(
            URI uri, String action, byte[] body) throws Exception {
        boolean addressDiscovery = action == null && body == null;
        if (addressDiscovery && discovery.containsKey(uri)) return discovery.get(uri);
        if (addressDiscovery) {
            log.note("Video service discovery: fetching " + uri.getPath() +
                    " once for this Wi-Fi connection.");
        }
        CameraPhoto.Reply reply = delegate.exchange(uri, action, body);
        // Failed discoveries are not stored and are fetched again next time; once four URIs are
        // cached, each new URI is fetched on every call.
        if (addressDiscovery && reply.status == 200 && discovery.size() < 4) {
            discovery.put(uri, reply);
        }
        return reply;
    }
}
