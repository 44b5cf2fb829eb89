/*
 * Stand-in Gear 360 camera for tests: no camera exists here. One HTTP server on 127.0.0.1 serves
 * the UPnP device description and the ContentDirectory service description, answers the SOAP
 * actions of photo and video from its own state (dial mode, stream quality, recording, shots
 * taken), and streams generated TTTS video on any .avi path. Bounded: each stream stops after
 * 200 frames, and close() ends the server.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInCamera implements Closeable {
    public static final String TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final int CAPACITY = 500;
    private final ServerSocket server;
    public final List<String> actions = new ArrayList<>();
    public volatile String mode = "Photo";
    public volatile String quality = "High";
    public volatile String operation = "";
    public volatile boolean recording;
    public volatile int shots;
    public volatile int clips;
    public volatile int streams;

    public StandInCamera() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "stand-in-camera");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> answer(client), "stand-in-camera-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            String head = head(in);
            String[] request = head.split("\r\n")[0].split(" ");
            Matcher length = Pattern.compile("(?i)content-length: *([0-9]+)").matcher(head);
            byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
            OutputStream out = socket.getOutputStream();
            String path = request[1];
            if (path.endsWith(".avi")) {
                stream(out);
            } else if (request[0].equals("POST")) {
                Matcher action = Pattern.compile("(?i)soapaction: *\"[^#]*#([A-Za-z]+)\"").matcher(head);
                reply(out, soap(action.find() ? action.group(1) : "", new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/description.xml")) {
                reply(out, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<friendlyName>Stand-in Gear 360</friendlyName><serviceList><service>"
                        + "<serviceType>" + TYPE + "</serviceType><controlURL>/control</controlURL>"
                        + "<SCPDURL>/scpd.xml</SCPDURL></service></serviceList></device></root>");
            } else if (path.equals("/scpd.xml")) {
                reply(out, "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
                        + action("Shot") + action("GetInfomation", "GPSINFO") + action("SetDialMode", "DialModeValue")
                        + action("SetStreamQuality", "Quality") + action("StartRecord") + action("StopRecord")
                        + action("SetOperationState", "StateEvent") + "</actionList></scpd>");
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static String action(String name, String... inputs) {
        StringBuilder arguments = new StringBuilder();
        for (String input : inputs) {
            arguments.append("<argument><name>").append(input).append("</name><direction>in</direction></argument>");
        }
        return "<action><name>" + name + "</name><argumentList>" + arguments
                + "<argument><name>Result</name><direction>out</direction></argument></argumentList></action>";
    }

    private synchronized String soap(String action, String body) {
        actions.add(action);
        String fields;
        switch (action) {
            case "Shot":
                if (recording) return fault("Camera is recording");
                shots++;
                fields = "<AVAILSHOTS>" + (CAPACITY - shots) + "</AVAILSHOTS><FileURL>/DCIM/SAM_" + shots + ".JPG</FileURL>";
                break;
            case "GetInfomation":
                fields = "<DialModeValue>" + mode + "</DialModeValue><StreamQuality>" + quality + "</StreamQuality>"
                        + "<StreamingMode>" + (recording ? "Recording" : "Idle") + "</StreamingMode>"
                        + "<QualityHighUrl>/livestream_high.avi</QualityHighUrl><QualityMiddelUrl>/livestream_middle.avi</QualityMiddelUrl>"
                        + "<QualityLowUrl>/livestream_low.avi</QualityLowUrl><QualityRecUrl>/livestream_rec.avi</QualityRecUrl>"
                        + "<AVAILSHOTS>" + (CAPACITY - shots) + "</AVAILSHOTS>";
                break;
            case "SetDialMode":
                mode = value(body, "DialModeValue");
                fields = "";
                break;
            case "SetStreamQuality":
                quality = value(body, "Quality");
                fields = "";
                break;
            case "SetOperationState":
                operation = value(body, "StateEvent");
                fields = "";
                break;
            case "StartRecord":
                if (recording || !mode.equalsIgnoreCase("Video")) return fault("Cannot start recording");
                recording = true;
                fields = "";
                break;
            case "StopRecord":
                if (!recording) return fault("Not recording");
                recording = false;
                clips++;
                fields = "<FileURL>/DCIM/SAM_" + clips + ".MP4</FileURL><FileCount>" + clips + "</FileCount><StopRecTime>5</StopRecTime>";
                break;
            default:
                return fault("Invalid action " + action);
        }
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"" + TYPE + "\">" + fields + "</u:" + action + "Response>"
                + "</s:Body></s:Envelope>";
    }

    private static String value(String body, String name) {
        Matcher value = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return value.find() ? value.group(1) : "";
    }

    private static String fault(String reason) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<detail><UPnPError><errorCode>701</errorCode><errorDescription>" + reason
                + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }

    private static void reply(OutputStream out, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    /** A TTTS header for 1920x960 HEVC at 30 fps, then generated frames every 50 ms. */
    private void stream(OutputStream out) throws IOException, InterruptedException {
        synchronized (this) {
            streams++;
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Type: video/avi\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        data.writeBytes("TTTS");
        data.writeInt(0);
        data.writeInt(1);
        data.writeBytes("VID0");
        data.writeInt(92);
        data.write(new byte[16]);
        data.writeInt(1);
        data.write(new byte[12]);
        data.writeInt(90_000);
        data.writeBytes("VD00");
        data.write(new byte[4]);
        data.writeInt(30);
        data.writeInt(1);
        data.write(new byte[24]);
        data.writeInt(1920);
        data.writeInt(960);
        data.write(new byte[8]);
        data.writeBytes("movi");
        out.write(header.toByteArray());
        for (int frame = 0; frame < 200; frame++) {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            DataOutputStream video = new DataOutputStream(chunk);
            video.writeBytes("00VD");
            byte[] picture = String.format(Locale.ROOT, "frame %d of the stand-in camera", frame).getBytes(StandardCharsets.US_ASCII);
            video.writeInt(picture.length);
            video.writeLong(frame * 3_000L);
            video.write(picture);
            out.write(chunk.toByteArray());
            out.flush();
            Thread.sleep(50);
        }
    }

    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int next = in.read();
            if (next < 0) throw new IOException("Request ended early");
            head.write(next);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    @Override public void close() throws IOException {
        server.close();
    }
}
