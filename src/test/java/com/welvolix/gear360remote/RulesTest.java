/*
 * Checks the protocol rules one at a time, with hand-built input and no activity. TransportPhase
 * and CameraAuthentication handle message order and the switch to checksum framing. DirectProtocol
 * covers packets, frames and service requests, and ServiceAcceptance covers session and channel
 * checks. PhotoHttp and PreviewHttp parse strict HTTP replies, CameraPhoto.local checks private
 * addresses, and DiagnosticLog and PhotoCapacity handle redaction and capacity. Frames come from
 * message(), service requests from DirectProtocol.serviceRequest and HTTP replies from literal
 * strings. Each assertion expects either an exact value or a thrown IOException or
 * IllegalArgumentException. The local Engine lets CameraAuthentication run: it answers every
 * request with the same 102-byte reply and records close().
 */
package com.welvolix.gear360remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Test;

/** The rules the jobs rest on: framing, authentication order, service acceptance, HTTP and addresses. */
public class RulesTest {
    /** Stands in for the native engine behind the CameraSetup gate: answers with a sized reply. */
    private static final class Engine implements CameraAuthentication.Engine {
        /**
         * Set by close(), so a test can see that a failed authentication released the engine.
         */
        boolean closed;
        @Override public byte[] respond(byte[] request) {
            // A 102-byte reply with byte 2 set to 102; the first test expects accept to turn this
            // into a 104-byte response whose first byte is 17.
            byte[] reply = new byte[102];
            reply[2] = 102;
            return reply;
        }
        /**
         * Accepts any reply without checking it.
         */
        @Override public void confirm(byte[] reply) { }
        @Override public void close() { closed = true; }
    }

    /**
     * Builds payload+2 bytes with the type in byte 0 and the low 8 bits of payload in byte 4, all
     * else zero; message(16, 70) gives 72 bytes with [0]=16 and [4]=70.
     */
    private static byte[] message(int type, int payload) {
        byte[] frame = new byte[payload + 2];
        frame[0] = (byte) type;
        frame[4] = (byte) payload;
        return frame;
    }

    @Test public void checksumFramingStartsOnlyAfterVerifiedAuthentication() throws Exception {
        TransportPhase phase = new TransportPhase();
        // The second argument is 1 here and 0 for plain below; only with 1 does checksum() turn
        // true after verification.
        phase.negotiate(0x201, 1);
        CameraAuthentication authentication = new CameraAuthentication(new Engine());
        byte[] response = authentication.accept(message(16, 70));
        assertEquals(104, response.length);
        assertEquals(17, response[0]);
        phase.authenticated(authentication);
        // The first authenticated call comes after the response is built but before message 18 is
        // accepted, so checksum stays off.
        assertFalse("response sent but camera not yet confirmed", phase.checksum());
        assertNull(authentication.accept(message(18, 35)));
        // accept returned null for message 18, so the authentication is now verified and this
        // second call turns checksum on.
        phase.authenticated(authentication);
        assertTrue(phase.checksum());
        // A further message 18 after verification is out of order and throws.
        assertThrows(IOException.class, () -> authentication.accept(message(18, 35)));

        TransportPhase plain = new TransportPhase();
        plain.negotiate(0x201, 0);
        CameraAuthentication verified = new CameraAuthentication(new Engine());
        verified.accept(message(16, 70));
        verified.accept(message(18, 35));
        plain.authenticated(verified);
        // Even with a verified authentication, negotiating with 0 leaves checksum off, so both
        // conditions are needed.
        assertFalse(plain.checksum());
    }

    @Test public void authenticationRejectsWrongMessagesAndClosesTheEngine() {
        Engine engine = new Engine();
        CameraAuthentication authentication = new CameraAuthentication(engine);
        // Message 18 before any 16 is rejected; the failure closes the engine and leaves
        // verified() false.
        assertThrows(IOException.class, () -> authentication.accept(message(18, 35)));
        assertTrue(engine.closed);
        assertFalse(authentication.verified());
        byte[] badLength = message(16, 70);
        // Byte 4 now declares 69 while the frame was built for 70, so the declared and actual
        // sizes disagree and accept throws.
        badLength[4] = 69;
        assertThrows(IOException.class, () -> new CameraAuthentication(new Engine()).accept(badLength));
        // phoneAddress refuses the all-ones address and a string without colon separators.
        assertThrows(IllegalArgumentException.class, () -> CameraAuthentication.phoneAddress("FF:FF:FF:FF:FF:FF"));
        assertThrows(IllegalArgumentException.class, () -> CameraAuthentication.phoneAddress("AABBCCDDEEFF"));
    }

    @Test public void packetsCarryChecksumsThatAreVerified() throws Exception {
        byte[] body = {1, 2, 3};
        // A 3-byte body becomes a 9-byte packet, so the header and checksums take 6 bytes;
        // readPacket gives back the 3 body bytes.
        byte[] packet = DirectProtocol.packet(body, true);
        assertEquals(9, packet.length);
        assertEquals(3, DirectProtocol.readPacket(new ByteArrayInputStream(packet), true).length);
        // Flipping a bit in byte 5 trips the payload checksum; flipping byte 2 as well then trips
        // the length checksum, which is checked first.
        packet[5] ^= 1;
        IOException payload = assertThrows(IOException.class, () -> DirectProtocol.readPacket(new ByteArrayInputStream(packet), true));
        assertTrue(payload.getMessage().startsWith("Packet payload checksum failed"));
        packet[2] ^= 1;
        IOException length = assertThrows(IOException.class, () -> DirectProtocol.readPacket(new ByteArrayInputStream(packet), true));
        assertTrue(length.getMessage().startsWith("Packet length checksum failed"));
        assertThrows(IOException.class, () -> DirectProtocol.frame(1024, body));
        byte[] trailing = DirectProtocol.serviceRequest(DirectProtocol.CAMERA, 7, 100, new int[]{901}, new int[]{204});
        // One byte past the end of a valid service request makes Service.parse throw, so the input
        // must end exactly where the request does.
        byte[] extended = java.util.Arrays.copyOf(trailing, trailing.length + 1);
        assertThrows(IOException.class, () -> DirectProtocol.Service.parse(extended));
    }

    /**
     * Keeps the two middle arguments at 7 and 100 and parses the built request back, so rejection
     * sees the request as it would arrive.
     */
    private static DirectProtocol.Service request(String profile, int[] sessions, int[] channels) throws IOException {
        return DirectProtocol.Service.parse(DirectProtocol.serviceRequest(profile, 7, 100, sessions, channels));
    }

    @Test public void serviceRequestsNeedAKnownProfileItsChannelAndFreeSessions() throws Exception {
        // The second argument acts as a session already in use beside the set (with 900, session
        // 900 is refused; -1 blocks none); CAPEX must list channel 255, and an empty request is
        // refused with its own message.
        assertNull(ServiceAcceptance.rejection(request(DirectProtocol.CAMERA, new int[]{901, 902}, new int[]{204, 222}), 900, Set.of()));
        assertNull(ServiceAcceptance.rejection(request(DirectProtocol.CAPEX, new int[]{900}, new int[]{255}), -1, Set.of()));
        assertEquals("channel 255 missing", ServiceAcceptance.rejection(request(DirectProtocol.CAPEX, new int[]{900}, new int[]{204}), -1, Set.of()));
        assertEquals("session 901 already in use", ServiceAcceptance.rejection(request(DirectProtocol.CAMERA, new int[]{901}, new int[]{204}), 900, Set.of(901)));
        assertEquals("session 900 already in use", ServiceAcceptance.rejection(request(DirectProtocol.CAMERA, new int[]{900}, new int[]{204}), 900, Set.of()));
        assertEquals("no channels requested", ServiceAcceptance.rejection(request(DirectProtocol.CAMERA, new int[0], new int[0]), 900, Set.of()));
    }

    private static CameraPhoto.Reply http(String response) throws IOException {
        // Sends the literal reply to PhotoHttp.read as US-ASCII bytes.
        return PhotoHttp.read(new ByteArrayInputStream(response.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test public void cameraHttpRepliesAreParsedStrictly() throws Exception {
        // A 5-byte chunk with an extension after the semicolon, a 1-byte chunk, then the zero
        // chunk; the extension is skipped and the pieces join into 6 bytes.
        CameraPhoto.Reply chunked = http("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;x=y\r\nhello\r\n1\r\n!\r\n0\r\n\r\n");
        assertEquals("hello!", new String(chunked.body, StandardCharsets.US_ASCII));
        // A 500 status is returned rather than thrown, and HTTP/1.0 is accepted.
        assertEquals(500, http("HTTP/1.0 500 Error\r\nContent-Length: 2\r\n\r\nno").status);
        // A chunk declared as 5 bytes but followed by 6 before its CRLF is an error.
        assertThrows(IOException.class, () -> http("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello!\r\n0\r\n\r\n"));
        // An ICY status line is refused even though it carries status 200.
        assertThrows(IOException.class, () -> http("ICY 200 OK\r\n\r\n"));
        // validate accepts a 206 whose Content-Range starts at byte 0 and refuses a later start, a
        // 200 multipart stream and a 404.
        PreviewHttp.validate("HTTP/1.1 206 Partial\r\nContent-Range: bytes 0-999/5000");
        assertThrows(IOException.class, () -> PreviewHttp.validate("HTTP/1.1 206 Partial\r\nContent-Range: bytes 100-999/5000"));
        assertThrows(IOException.class, () -> PreviewHttp.validate("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace"));
        assertThrows(IOException.class, () -> PreviewHttp.validate("HTTP/1.1 404 Not Found"));
    }

    @Test public void cameraAddressesMustBePrivate() throws Exception {
        assertEquals("192.168.107.1", CameraPhoto.local("http://192.168.107.1:7676/description.xml").getHost());
        CameraPhoto.local("http://172.31.0.1/");
        CameraPhoto.local("http://10.0.0.1/");
        for (String outside : new String[]{"http://8.8.8.8/", "http://172.32.0.1/", "https://192.168.1.1/", "http://camera.local/", "http://192.168.1.300/"}) {
            assertThrows(outside, IOException.class, () -> CameraPhoto.local(outside));
        }
    }

    @Test public void reportsHideAddressesAndSecrets() {
        // The hardware address, camera URL and IP address become bracketed tags; the word after
        // ssid is replaced, and the space before it becomes an equals sign.
        assertEquals("device [address] at [camera-url] via [ip-address]; ssid=[redacted]",
                DiagnosticLog.sanitize("device AA:BB:CC:DD:EE:FF at http://192.168.107.1:7676/x via 10.0.0.2; ssid AP-Gear"));
        PhotoCapacity capacity = new PhotoCapacity();
        assertTrue(capacity.summary("Capacity: photos remaining=1234"));
        // A line without the Capacity: prefix is refused and does not replace the stored count,
        // since label still shows 1,234 with a grouping comma.
        assertFalse(capacity.summary("photos remaining=5"));
        assertTrue(capacity.label().startsWith("Photos Remaining: 1,234 (estimate"));
    }
}
