/*
 * Takes one photo over plain HTTP from a camera on a private IPv4 network. take fetches and parses
 * the device description, uses the first ContentDirectory service for its control and schema URLs,
 * and confirms the schema lists a Shot action with no input arguments. Only then does it send the
 * request body once. All traffic goes through the supplied Transport, and check runs before each
 * of the three exchanges so the caller's supplier can stop the sequence between steps.
 */
package com.welvolix.gear360remote;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The small subset of UPnP used by the Gear 360: one device-description GET
 * and one schema-advertised ContentDirectory:Shot SOAP action.
 */
final class CameraPhoto {
    /**
     * For plain GETs, take passes a null action and body; for Shot it passes the SOAP action value
     * and the envelope bytes.
     */
    interface Transport {
        Reply exchange(URI uri, String action, byte[] body) throws Exception;
    }

    interface Log {
        void note(String message);
    }

    /** Status code and body of one camera HTTP response. */
    static final class Reply {
        final int status;
        final byte[] body;

        Reply(int s, byte[] b) {
            status = s;
            body = b;
        }
    }

    /**
     * Accepts only http URLs with no user info or fragment, whose host is a four-part IPv4 literal
     * in a private range. Every rejection, including a non-numeric part from parseInt, is
     * rewrapped by the catch into one IOException whose cause holds the specific reason. For
     * example, a host starting 172.20 passes, while 172.32 fails the 16 to 31 check.
     */
    static URI local(String raw) throws IOException {
        try {
            URI u = new URI(raw);
            String h = u.getHost();
            if (!"http".equals(u.getScheme()) || h == null
                    || u.getUserInfo() != null || u.getFragment() != null) {
                throw new IOException("Invalid camera description URL");
            }
            String[] p = h.split("\\.");
            if (p.length != 4) {
                throw new IOException("Camera address is not local IPv4");
            }
            int[] b = new int[4];
            for (int i = 0; i < 4; i++) {
                int octet = Integer.parseInt(p[i]);
                b[i] = octet;
                if (octet < 0 || octet > 255) {
                    throw new IOException("Invalid camera address");
                }
            }
            // Only the private ranges 10/8, 192.168/16 and 172.16/12.
            if (b[0] == 10 || b[0] == 192 && b[1] == 168
                    || b[0] == 172 && b[1] >= 16 && b[1] <= 31) {
                return u;
            }
            throw new IOException("Camera address is not private");
        } catch (Exception e) {
            throw new IOException("Invalid local camera URL", e);
        }
    }

    /**
     * Resolves a possibly relative URL from the camera's XML, then reruns local on the result and
     * requires base's host, so advertised URLs cannot redirect later requests elsewhere. An empty
     * value is rejected rather than resolving to base itself.
     */
    static URI resolve(URI base, String value) throws IOException {
        if (value.isEmpty()) {
            throw new IOException("Camera omitted service URL");
        }
        URI u = base.resolve(value);
        u = local(u.toString());
        if (!base.getHost().equals(u.getHost())) {
            throw new IOException("Camera service changed host");
        }
        return u;
    }

    /**
     * Parses at most 1 MiB of UTF-8 text. It refuses DOCTYPE or ENTITY declarations in any letter
     * case before parsing, and it strips a leading byte-order mark.
     */
    static Document xml(byte[] data) throws Exception {
        if (data.length > 1024 * 1024) {
            throw new IOException("Camera XML too large");
        }
        String x = new String(data, StandardCharsets.UTF_8);
        if (x.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
                || x.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw new IOException("Unsupported camera XML declarations");
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required; without it getLocalName returns null and the
        // getElementsByTagNameNS lookups used on the result find nothing.
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new InputSource(
                new StringReader(x.startsWith("\ufeff")
                        ? x.substring(1) : x)));
    }

    /**
     * Searches direct children only, returning the trimmed text of the first element with this
     * local name in any namespace, or an empty string when none exists.
     */
    static String child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    /**
     * Unlike child, searches the whole document and returns the first match in document order, or
     * an empty string.
     */
    static String first(Document d, String name) {
        NodeList n = d.getElementsByTagNameNS("*", name);
        return n.getLength() == 0
                ? "" : n.item(0).getTextContent().trim();
    }

    static byte[] request(String service) throws IOException {
        // The service identity is retrieved from the camera, but it is echoed
        // into an XML attribute. Keep this tiny SOAP input to URN-safe bytes.
        if (!service.matches("urn:[A-Za-z0-9_.:-]+")) {
            throw new IOException("Invalid service type");
        }
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:Shot xmlns:u=\"" + service + "\"></u:Shot></s:Body>"
                + "</s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    static String take(String description, Transport tx,
            BooleanSupplier active, Log log) throws Exception {
        URI base = local(description);
        check(active);
        log.note("Photo: reading camera service description "
                + "(legacy HTTP identity/access headers).");
        Reply descriptionReply = tx.exchange(base, null, null);
        log.note("Photo: description HTTP " + descriptionReply.status);
        if (descriptionReply.status != 200) {
            throw new IOException("Description HTTP "
                    + descriptionReply.status);
        }
        Document d = xml(descriptionReply.body);
        // When present, an explicit URLBase replaces the description URL as the base for relative
        // service URLs, and resolve checks it first.
        String explicit = first(d, "URLBase");
        URI serviceBase = explicit.isEmpty() ? base
                : resolve(base, explicit);
        NodeList services = d.getElementsByTagNameNS("*", "service");
        String type = "";
        URI control = null;
        URI schema = null;
        // Only the first service whose type contains the ContentDirectory marker is used; an empty
        // controlURL or SCPDURL there makes resolve throw.
        for (int i = 0; i < services.getLength(); i++) {
            Element s = (Element) services.item(i);
            String t = child(s, "serviceType");
            if (t.contains(":service:ContentDirectory:")) {
                type = t;
                control = resolve(serviceBase, child(s, "controlURL"));
                schema = resolve(serviceBase, child(s, "SCPDURL"));
                break;
            }
        }
        if (control == null) {
            throw new IOException("Camera did not advertise ContentDirectory");
        }
        check(active);
        log.note("Photo: checking advertised Shot action.");
        Reply schemaReply = tx.exchange(schema, null, null);
        if (schemaReply.status != 200) {
            throw new IOException("Service schema HTTP " + schemaReply.status);
        }
        Document xml = xml(schemaReply.body);
        NodeList actions = xml.getElementsByTagNameNS("*", "action");
        boolean shot = false;
        // Every action named Shot is examined. Any such action declaring an argument with
        // direction in aborts before sending, because request builds a body without arguments.
        for (int i = 0; i < actions.getLength(); i++) {
            Element a = (Element) actions.item(i);
            if (!"Shot".equals(child(a, "name"))) {
                continue;
            }
            NodeList arguments = a.getElementsByTagNameNS("*", "argument");
            for (int j = 0; j < arguments.getLength(); j++) {
                if ("in".equalsIgnoreCase(
                        child((Element) arguments.item(j), "direction"))) {
                    throw new IOException(
                            "Shot requires input arguments; capture not sent");
                }
            }
            shot = true;
        }
        if (!shot) {
            throw new IOException(
                    "Camera did not advertise Shot; capture not sent");
        }
        byte[] soap = request(type);
        // From this point onward the camera may have triggered the shutter but
        // still failed or timed out before returning a definite SOAP result.
        check(active);
        log.note("Photo: sending one Wi-Fi SOAP Shot request; no automatic retry.");
        Reply response = tx.exchange(control, type + "#Shot", soap);
        log.note("Photo: Shot HTTP " + response.status);
        Document r = xml(response.body);
        // Faults are checked before the HTTP status because SOAP 1.1 servers commonly send faults
        // with a non-200 status, so this way the camera's error code and description reach the
        // message. A body that is not XML throws from the parser before either check.
        if (r.getElementsByTagNameNS("*", "Fault").getLength() != 0) {
            throw new IOException("Camera SOAP fault "
                    + first(r, "errorCode") + " "
                    + first(r, "errorDescription"));
        }
        // The ShotResponse element must be in exactly the service namespace, unlike the wildcard
        // lookups elsewhere.
        if (response.status != 200
                || r.getElementsByTagNameNS(type, "ShotResponse")
                        .getLength() == 0) {
            throw new IOException(
                    "No valid ShotResponse; capture outcome unknown");
        }
        // These values only feed the log: each count appears only when it is all digits, and file
        // is true when either a shot result or a file URL element has text.
        String shots = first(r, "AVAILSHOTS");
        String files = first(r, "FileCount");
        boolean file = !first(r, "AFSHOTRESULT").isEmpty()
                || !first(r, "FileURL").isEmpty();
        log.note("Photo: ShotResponse received; file reference=" + file
                + (shots.matches("[0-9]+")
                        ? "; photos remaining=" + shots : "")
                + (files.matches("[0-9]+")
                        ? "; file count=" + files : ""));
        return "Camera acknowledged Wi-Fi photo capture. Check for the saved photo.";
    }

    /**
     * Throws when the supplier returns true.
     */
    private static void check(BooleanSupplier active) throws IOException {
        if (active.getAsBoolean()) {
            throw new IOException("Photo request cancelled before sending");
        }
    }
}
