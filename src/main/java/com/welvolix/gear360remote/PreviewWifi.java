/*
 * Joins the camera's hotspot for live view: asks ConnectivityManager for a Wi-Fi network with the
 * camera's SSID and passphrase and no internet capability, and reports the joined network with
 * the camera's address, taken from the network's default IPv4 gateway. Events arrive on the
 * connectivity callback threads.
 */
package com.welvolix.gear360remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiNetworkSpecifier;

import java.net.Inet4Address;

final class PreviewWifi {
    interface Events {
        void status(String message);
        void ready(Network network, String host);
        void lost();
    }

    private final ConnectivityManager connectivity;
    private final Events events;
    /**
     * The callback currently registered with ConnectivityManager, or null when nothing is
     * requested; stop uses null to mean there is nothing to unregister.
     */
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Set by release and never cleared, which turns every later accessPoint call into a no-op.
     */
    private boolean released;

    PreviewWifi(Context context, Events events) {
        // getSystemService can return null; accessPoint checks this before building any request.
        connectivity = context.getSystemService(ConnectivityManager.class);
        this.events = events;
    }

    /**
     * Each call first unregisters any earlier request, so only one callback is registered at a
     * time; after release the call returns at once, so a late request cannot register anything.
     */
    synchronized void accessPoint(String ssid, String password) {
        if (released) return;
        // stop runs before the null check, but it returns early because callback is only ever set
        // when connectivity is non-null.
        stop();
        if (connectivity == null) {
            events.status("Camera Wi-Fi connection is unavailable on this phone.");
            return;
        }
        // Removing NET_CAPABILITY_INTERNET lets a hotspot with no upstream match the request. The
        // specifier pins the SSID and WPA2 passphrase, so the system may ask the user to approve
        // the network.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build())
                .build();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                events.status("Camera Wi-Fi joined.");
                events.ready(network, gateway(connectivity.getLinkProperties(network)));
            }

            // Called when the system gives up on the request; the message tells the user to
            // approve the prompt and retry.
            @Override public void onUnavailable() {
                events.status("Camera Wi-Fi was not joined. Approve the camera network when the phone asks, then retry.");
            }

            @Override public void onLost(Network network) {
                events.lost();
            }
        };
        // Sent before requestNetwork, so this hint precedes any status a callback reports.
        events.status("Joining the camera Wi-Fi. Approve the camera network if the phone asks.");
        try {
            connectivity.requestNetwork(request, callback);
        } catch (RuntimeException e) {
            // The callback was never registered, so it is dropped; otherwise stop would try to
            // unregister it.
            callback = null;
            events.status("Camera Wi-Fi request failed: " + e.getMessage());
        }
    }

    /**
     * Returns the first IPv4 gateway in getRoutes order and skips IPv6 gateways. It returns an
     * empty string for null properties or when no route has an IPv4 gateway.
     */
    private static String gateway(LinkProperties properties) {
        if (properties == null) return "";
        for (RouteInfo route : properties.getRoutes()) {
            if (route.hasGateway() && route.getGateway() instanceof Inet4Address) return route.getGateway().getHostAddress();
        }
        return "";
    }

    synchronized void stop() {
        // Returning on null lets stop be called repeatedly, for example from accessPoint and then
        // release.
        if (callback == null) return;
        try {
            // A failure to unregister is ignored, and the field is still cleared below so the next
            // request starts fresh.
            connectivity.unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {
        }
        callback = null;
    }

    synchronized void release() {
        // The flag is set before stop, so once release returns, accessPoint cannot register a new
        // callback.
        released = true;
        stop();
    }
}
