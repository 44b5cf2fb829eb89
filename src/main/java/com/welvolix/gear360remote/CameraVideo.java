/*
 * Drives video recording on the camera through SOAP calls to the ContentDirectory service its
 * device description advertises. A Session loads the description and the service schema once, then
 * sends each action a single time after checking that the action is advertised and that its input
 * names match exactly. record and recover close the preview, query status with info, change mode
 * or quality as needed, and hand a stream URI to the Preview. The cancellation supplier is checked
 * between network steps, so a cancel aborts with an IOException before the next request.
 */
package com.welvolix.gear360remote;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class CameraVideo {
    /**
     * Callbacks for the live preview; it is closed before status queries, and prepareRecording
     * falls back to switchTo unless overridden.
     */
    interface Preview {
        void close() throws Exception;
        void switchTo(URI stream) throws Exception;
        default void prepareRecording(URI stream) throws Exception { switchTo(stream); }
        default void expectStopTransition() throws Exception { }
    }
    /**
     * recording is what the caller should now assume about the camera, not a confirmed state;
     * message is the text for the user.
     */
    static final class Result {
        final boolean recording; final String message;
        Result(boolean r,String m){recording=r;message=m;}
    }
    static final class Session {
        final CameraPhoto.Transport transport; final BooleanSupplier cancelled; final CameraPhoto.Log log;
        /**
         * base starts as the local address and may be replaced by URLBase; type, control and
         * schema all come from the chosen service, and call depends on them.
         */
        URI base; String type; URI control; Document schema;
        Session(String address, CameraPhoto.Transport transport, BooleanSupplier cancelled,
                CameraPhoto.Log log) throws Exception {
            this.transport = transport; this.cancelled = cancelled; this.log = log;
            base = CameraPhoto.local(address); check();
            // No action and no body: this fetches the device description itself.
            CameraPhoto.Reply description = transport.exchange(base, null, null);
            if (description.status != 200) throw new IOException("Description HTTP " + description.status);
            Document doc = CameraPhoto.xml(description.body);
            String declared = CameraPhoto.first(doc, "URLBase");
            // A non-empty URLBase becomes the base that controlURL and SCPDURL are resolved
            // against.
            if (!declared.isEmpty()) base = CameraPhoto.resolve(base, declared);
            NodeList services = doc.getElementsByTagNameNS("*", "service"); Element chosen = null;
            for (int i = 0; i < services.getLength(); i++) {
                Element e = (Element) services.item(i); String serviceType = CameraPhoto.child(e, "serviceType");
                // The first service whose type contains ContentDirectory wins; any later ones are
                // ignored.
                if (serviceType.contains(":service:ContentDirectory:")) { chosen = e; type = serviceType; break; }
            }
            if (chosen == null) throw new IOException("No ContentDirectory service");
            control = CameraPhoto.resolve(base, CameraPhoto.child(chosen, "controlURL")); check();
            CameraPhoto.Reply schemaReply = transport.exchange(CameraPhoto.resolve(base,
                    CameraPhoto.child(chosen, "SCPDURL")), null, null);
            if (schemaReply.status != 200) throw new IOException("Schema HTTP " + schemaReply.status);
            schema = CameraPhoto.xml(schemaReply.body);
        }
        void check() throws IOException {
            if (cancelled.getAsBoolean()) throw new IOException("Video operation cancelled");
        }
        /**
         * pairs alternate name and value, so an odd count fails on pairs[i + 1]; a repeated name
         * keeps its last value, and insertion order sets the order of the body elements.
         */
        Document call(String action, String... pairs) throws Exception {
            check(); LinkedHashMap<String,String> values = new LinkedHashMap<String,String>();
            for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
            boolean advertised = false;
            NodeList actions = schema.getElementsByTagNameNS("*", "action");
            // Each schema action with this name must list exactly the supplied names as "in"
            // arguments; for example, StartRecord with no pairs needs zero inputs, and an extra or
            // missing name aborts before anything is sent.
            for (int i = 0; i < actions.getLength(); i++) {
                Element candidate = (Element) actions.item(i);
                if (!action.equals(CameraPhoto.child(candidate, "name"))) continue;
                advertised = true;
                Set<String> inputs = new HashSet<String>();
                NodeList args = candidate.getElementsByTagNameNS("*", "argument");
                for (int j = 0; j < args.getLength(); j++) {
                    Element arg = (Element) args.item(j);
                    if ("in".equalsIgnoreCase(CameraPhoto.child(arg, "direction")))
                        inputs.add(CameraPhoto.child(arg, "name"));
                }
                if (!inputs.equals(values.keySet())) throw new IOException("Unexpected inputs for " + action);
            }
            if (!advertised) throw new IOException("Camera did not advertise " + action);
            // request also refuses any action outside its fixed list, and cancellation is checked
            // once more just before the single exchange.
            byte[] body = CameraVideo.request(type, action, values); check();
            log.note("Video: sending " + action + " once.");
            CameraPhoto.Reply r = transport.exchange(control, type + "#" + action, body);
            log.note("Video: " + action + " HTTP " + r.status);
            Document d = CameraPhoto.xml(r.body);
            // Faults are checked before the status code, so a fault reply is reported with its
            // code and description rather than as an unconfirmed response.
            if (d.getElementsByTagNameNS("*", "Fault").getLength() > 0)
                throw new IOException("SOAP fault " + CameraPhoto.first(d, "errorCode")
                        + " " + CameraPhoto.first(d, "errorDescription"));
            // Success needs HTTP 200 and an actionResponse element in the service-type namespace.
            if (r.status != 200 || d.getElementsByTagNameNS(type, action + "Response")
                    .getLength() == 0) throw new IOException("Unconfirmed " + action + " response");
            String captured = CameraPhoto.first(d, "AVAILSHOTS");
            // Only an all-digit AVAILSHOTS value is logged.
            if (captured.matches("[0-9]+")) log.note("Capacity: photos remaining=" + captured);
            return d;
        }
        Document info() throws Exception {
            log.note("Video: status request GPSINFO=UNKNOWN (legacy no-location value).");
            Document d = call("GetInfomation", "GPSINFO", "UNKNOWN");
            log.note("Video: Wi-Fi mode=" + selected(d, "DialModeValue")
                + "; state=" + CameraPhoto.first(d, "StreamingMode"));
            return d;
        }
        /**
         * Recording always uses QualityRecUrl; otherwise "middle" in any case selects
         * QualityMiddelUrl, "Low" selects the low URL, and any other value, including empty, falls
         * back to QualityHighUrl.
         */
        URI stream(Document status, boolean recording) throws Exception {
            String quality = selected(status, "StreamQuality");
            String field = recording ? "QualityRecUrl"
                : quality.equalsIgnoreCase("Low") ? "QualityLowUrl"
                : quality.equalsIgnoreCase("Middle") ? "QualityMiddelUrl" : "QualityHighUrl";
            return CameraPhoto.resolve(base, CameraPhoto.first(status, field));
        }
    }

    /**
     * Uses the first element with this name anywhere, preferring its Default child and otherwise
     * its whole trimmed text; returns "" when there is no such element.
     */
    static String selected(Document d, String name) {
        NodeList nodes = d.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) return "";
        Element e = (Element) nodes.item(0);
        String value = CameraPhoto.child(e, "Default");
        return value.isEmpty() ? e.getTextContent().trim() : value;
    }
    static byte[] request(String type, String action,
            Map<String,String> values) throws IOException {
        // The type must look like a URN and the action must be one of six names, so no other text
        // reaches the envelope unchecked.
        if (!type.matches("urn:[A-Za-z0-9_.:-]+") || !Arrays.asList("GetInfomation",
            "SetOperationState", "SetDialMode", "SetStreamQuality", "StartRecord",
            "StopRecord").contains(action)) throw new IOException("Invalid video action");
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String,String> e : values.entrySet()) {
            // Argument names are letters only because they become element names; values are
            // escaped. For example, Quality=High gives <Quality>High</Quality>.
            if (!e.getKey().matches("[A-Za-z]+")) throw new IOException("Invalid argument");
            body.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                .append("</").append(e.getKey()).append('>');
        }
        return ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
            + action + " xmlns:u=\"" + type + "\">" + body + "</u:" + action
            + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }
    static String escape(String value) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }
    static boolean isRecording(Document status) {
        return "Recording".equalsIgnoreCase(CameraPhoto.first(status, "StreamingMode"));
    }
    /**
     * Matches a FileURL ending in .mp4, optionally followed by a query, in any case;
     * "clip.MP4?x=1" counts.
     */
    static boolean mp4(Document status) {
        return CameraPhoto.first(status, "FileURL").toLowerCase(
                Locale.ROOT).matches(".*\\.mp4(?:\\?.*)?$");
    }
    static Result record(boolean start, String address,
            CameraPhoto.Transport transport, BooleanSupplier cancelled, CameraPhoto.Log log,
            Preview preview) throws Exception {
        Session session = new Session(address, transport, cancelled, log);
        if (start) {
            // The preview is closed before the status query; if the camera already reports
            // Recording, StartRecord is not sent a second time.
            preview.close(); session.check(); Document status = session.info();
            if (isRecording(status)) return new Result(true,
                "Camera reports an existing recording; StartRecord was not repeated. Use Stop Video.");
            // After SetDialMode the mode is read back, and recording is refused unless the camera
            // reports Video.
            if (!"Video".equalsIgnoreCase(selected(status, "DialModeValue"))) {
                session.call("SetDialMode", "DialModeValue", "Video");
                status = session.info();
                if (!"Video".equalsIgnoreCase(selected(status, "DialModeValue")))
                    throw new IOException("Video mode unconfirmed; recording not sent");
            }
            // Sends the quality the camera already reports back to it.
            session.call("SetStreamQuality", "Quality", selected(status, "StreamQuality"));
            try {
                // The recording stream must be accepted before StartRecord; if it fails, nothing
                // is started.
                preview.prepareRecording(session.stream(status, true));
            } catch (Exception stream) {
                throw new IOException("Recording NOT started: recording connection was not accepted. "
                    + "No StartRecord sent. Restart camera before retrying.", stream);
            }
            session.check(); log.note("Video: recording HTTP connection accepted; "
                + "sending StartRecord without active-stream status queries.");
            session.call("StartRecord"); return new Result(true,
                "Start request accepted. Verify flashing lights and advancing timer; recording "
                + "is not yet physically confirmed. Tap Stop Video to finish.");
        }
        // A failed preview notification is only logged, so StopRecord is still sent.
        try { preview.expectStopTransition(); }
        catch (Exception transition) {
            log.note("Video: preview notification failed; stop remains available.");
        }
        Document response = session.call("StopRecord");
        boolean mp4 = mp4(response);
        log.note("Video: stop response MP4 reference=" + mp4
            + "; file count=" + CameraPhoto.first(response, "FileCount")
            + "; duration=" + CameraPhoto.first(response, "StopRecTime"));
        // The status is read again after stop; if it still says Recording, the method throws
        // without retrying.
        preview.close(); session.check(); Document status = session.info();
        if (isRecording(status)) throw new IOException(
            "Stop acknowledged but status still says Recording. No retry or preview restart "
            + "sent; check the camera");
        // Failures in resetting quality or restarting the preview are logged but do not undo the
        // acknowledged stop.
        try {
            session.call("SetStreamQuality", "Quality", selected(status, "StreamQuality"));
            preview.switchTo(session.stream(status, false));
        } catch (Exception recovery) {
            log.note("Video stop acknowledged; preview recovery failed: " + recovery.getMessage());
        }
        return new Result(false, mp4
            ? "Stop acknowledged and camera reports idle; MP4 reference returned. "
            + "Verify the saved clip." : "Stop acknowledged and camera reports idle; "
            + "no MP4 reference returned.");
    }
    /**
     * Closes the preview, switches the camera with SetOperationState if it is not recording, then
     * points the preview at the recording or quality stream according to the fresh status.
     */
    static void recover(String address, CameraPhoto.Transport transport,
            BooleanSupplier cancelled, CameraPhoto.Log log, Preview preview) throws Exception {
        Session session = new Session(address, transport, cancelled, log); preview.close();
        session.check(); Document status = session.info(); boolean recording = isRecording(status);
        if (!recording) {
            session.call("SetOperationState", "StateEvent", "changeToRVF");
            status = session.info(); recording = isRecording(status);
        }
        // The URI is taken from the status read before SetStreamQuality is sent.
        URI stream = session.stream(status, recording);
        if (!recording) session.call("SetStreamQuality",
            "Quality", selected(status, "StreamQuality"));
        preview.switchTo(stream);
    }
}
