/*
 * Builds and parses the binary messages of a camera link. Packets carry a big-endian length and,
 * when checksums are enabled, a CRC-16 after the length and after the body. Frames prefix a
 * message with a 10-bit session number. On top of that come the handshake (description, offer and
 * their parsers), capability discovery (query, capabilities, cameraAgent) and service connection
 * (serviceRequest, serviceResponse, Service.parse). Reader and Writer share one field encoding:
 * big-endian integers and ';'-terminated UTF-8 strings. The class holds no mutable state; each
 * method builds or consumes one message.
 */
package com.welvolix.gear360remote;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class DirectProtocol {
    /**
     * Service id that capabilities advertises for the camera profile.
     */
    static final int LOCAL = 100;
    /**
     * Highest session number frame accepts; handshake messages advertise one less as the session
     * count.
     */
    static final int CONTROL = 1023;
    /**
     * Profile that query asks for and that cameraAgent looks for in discovery records.
     */
    static final String CAMERA = "/system/DI_360_2D";
    /**
     * Profile for which serviceRequest writes the 3,1,3 per-session parameters instead of 4,0,1.
     */
    static final String CAPEX = "/System/Reserved/ServiceCapabilityDiscovery";

    // CRC-16 with the reflected polynomial 0xA001, initial value 0.
    static int crc(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            // Masking with 0xff stops a negative byte from sign-extending, so only the low 8 bits
            // of crc are mixed in.
            crc ^= value & 0xff;
            for (int index = 0; index < 8; index++) {
                int bit = crc & 1;
                crc >>>= 1;
                if (bit != 0) {
                    crc ^= 0xa001;
                }
            }
        }
        return crc;
    }

    /**
     * Masks to 16 bits and pads to four lowercase digits, so 0xa001 prints as "a001"; Locale.ROOT
     * keeps the digits ASCII in any default locale.
     */
    static String hex16(int value) {
        return String.format(Locale.ROOT, "%04x", value & 0xffff);
    }

    /**
     * Reads one packet laid out as length, optional CRC of the two length bytes, body, optional
     * CRC of the body. DataInputStream adds no buffering, so repeated calls on the same input
     * consume exactly one packet each.
     */
    static byte[] readPacket(InputStream input, boolean checksum) throws IOException {
        DataInputStream stream = new DataInputStream(input);
        int length = stream.readUnsignedShort();
        if (length < 1 || length > 0xffff) {
            throw new IOException("Invalid packet length");
        }
        // Rebuilds the two length bytes as sent, because the length checksum covers them and not
        // the decoded int.
        byte[] header = new byte[] {(byte) (length >>> 8), (byte) length};
        if (checksum) {
            int received = stream.readUnsignedShort();
            int expected = crc(header);
            if (received != expected) {
                String message = "Packet length checksum failed: length=" + length
                        + ", expected=0x" + hex16(expected) + ", received=0x" + hex16(received);
                // The two bytes read as the length checksum are reported, with their low byte
                // given as the reason, when their high byte is 8 and the length is 2.
                if (length == 2 && (received >>> 8) == 8) {
                    message += "; possible plain handshake rejection, reason=" + (received & 0xff);
                }
                throw new IOException(message);
            }
        }
        byte[] body = new byte[length];
        stream.readFully(body);
        if (checksum) {
            int received = stream.readUnsignedShort();
            int expected = crc(body);
            if (received != expected) {
                throw new IOException("Packet payload checksum failed: length=" + length
                        + ", expected=0x" + hex16(expected) + ", received=0x" + hex16(received));
            }
        }
        return body;
    }

    /**
     * Inverse of readPacket: a 3-byte body gives 00 03, crc(00 03), the body, crc(body), 9 bytes
     * in all, or 5 bytes without checksums.
     */
    static byte[] packet(byte[] body, boolean checksum) throws IOException {
        if (body.length == 0 || body.length > 0xffff) {
            throw new IOException("Packet too large");
        }
        Writer out = new Writer().u16(body.length);
        if (checksum) {
            // At this point the writer holds only the two length bytes, so this CRC covers exactly
            // what readPacket checks first.
            out.u16(crc(out.toByteArray()));
        }
        out.raw(body);
        if (checksum) {
            out.u16(crc(body));
        }
        return out.toByteArray();
    }

    static byte[] frame(int session, byte[] message) throws IOException {
        if (session < 1 || session > CONTROL || message.length > 0xfff9) {
            throw new IOException("Invalid session/frame");
        }
        // Splits the 10-bit session across two bytes: the high four bits go in the first byte, the
        // low six bits sit shifted left by two in the second. For session 1023 this gives 0x0f,
        // 0xfc, since u8 keeps only the low 8 bits of 4092. The 0xfff9 message limit equals the
        // mtu cap in Peer.parse.
        return new Writer().u8(session >>> 6).u8(session << 2).raw(message).toByteArray();
    }

    static byte[] description(int type, int version, int checksum, String model) {
        return description(type, version, checksum, model, false);
    }

    /**
     * Field order matches Peer.parse, so the value passed as checksum lands in the slot that
     * Peer.parse reads as mtu.
     */
    static byte[] description(int type, int version, int checksum, String model, boolean legacy) {
        Writer out = new Writer().u8(type).u16(version).u16(513);
        // Types 6 and 7 carry a status byte; Peer.parse treats a nonzero value in it as a
        // rejection.
        if (type == 6 || type == 7) {
            out.u8(0);
        }
        // Type 7 stops after the status byte, with no limits or names.
        if (type == 7) {
            return out.toByteArray();
        }
        // Config 2, message limit 1048576, then the checksum argument, sessions 1022, timeout
        // 10000, tl mode 0, window 1, and the checksum mode byte, 1 only when legacy is set.
        out.u8(2).u32(1048576).u16(checksum).u16(CONTROL - 1).u16(10000).u8(0).u16(1).u8(legacy ? 1 : 0);
        out.str("SM-A356U").str("Samsung").str("Gear360 Device01").str("SWatch");
        if (version >= 0x206) {
            // The model is appended as raw bytes with no length or terminator, so it must be the
            // last variable field before the version-dependent trailing bytes.
            out.raw(model.getBytes(StandardCharsets.US_ASCII));
        }
        if (version >= 0x301) {
            out.u8(0);
        }
        if (version >= 0x303) {
            out.u8(0).u8(1);
        }
        return out.toByteArray();
    }

    /**
     * Builds a type 6 description that accepts the peer's terms, clamping each of its limits down
     * to this side's own values and echoing its mtu and checksum mode. Peer.parse already caps
     * version at 768, so the model is always appended for peers parsed there.
     */
    static byte[] legacyReply(Peer peer, String model) {
        Writer out = new Writer().u8(6).u16(peer.version).u16(513).u8(0).u8(2)
                .u32(Math.min(peer.apdu, 1048576))
                .u16(peer.mtu)
                .u16(Math.min(peer.sessions, CONTROL - 1))
                .u16(Math.min(peer.timeout, 10000))
                .u8(0)
                .u16(Math.min(peer.window, 1))
                .u8(peer.clMode);
        out.str("SM-A356U").str("Samsung").str("Gear360 Device01").str("SWatch");
        if (peer.version >= 0x206) {
            out.raw(model.getBytes(StandardCharsets.US_ASCII));
        }
        return out.toByteArray();
    }

    /**
     * Tag-value form of the handshake: after a fixed header and a mode byte come a count of 12 and
     * twelve features numbered 1 to 12. The checksum argument is sent as feature 2, which
     * parseOffer folds into the peer's mtu.
     */
    static byte[] offer(int type, int version, int checksum, String model) {
        Writer out = new Writer().u8(type).u16(version).u16(513).u8(0);
        // parseOffer skips a fixed 36 bytes at this point for these three types.
        if (type == 2 || type == 20 || type == 21) {
            out.raw(model.getBytes(StandardCharsets.US_ASCII));
        }
        out.u8(0).u8(12).u8(1).u32(1048576).u8(2).u16(checksum).u8(3).u16(CONTROL - 1)
                .u8(4).u16(10000).u8(5).u16(1);
        String[] names = {"SM-A356U", "Samsung", "Gear360 Device01", "SWatch"};
        for (int index = 0; index < names.length; index++) {
            byte[] name = names[index].getBytes(StandardCharsets.UTF_8);
            // Each name is written as tag 6 to 9, a one-byte length and its UTF-8 bytes;
            // parseOffer rejects lengths above 64.
            out.u8(6 + index).u8(name.length).raw(name);
        }
        return out.u8(10).u8(0).u8(11).u8(0).u8(12).u8(1).toByteArray();
    }

    /**
     * Parses an offer built like offer(). Checksum mode comes from the low two bits of the mode
     * byte, and mtu is the smallest of 65529 and any feature 0 or 2 value. Feature values 1 to 12
     * each have a fixed width, so an unknown tag cannot be skipped and is rejected.
     */
    static Peer parseOffer(byte[] data) throws IOException {
        Reader in = new Reader(data);
        int type = in.u8();
        Peer peer = new Peer();
        peer.version = in.u16();
        // Skips the word that offer always writes as 513.
        in.u16();
        if (in.u8() != 0) {
            throw new IOException("Unsupported peer configuration");
        }
        if (type == 2 || type == 20 || type == 21) {
            in.skip(36);
        } else if (type != 3) {
            throw new IOException("Unsupported offer type");
        }
        peer.checksum = (in.u8() & 3) == 1;
        peer.mtu = 65529;
        int count = in.u8();
        if (count > 32) {
            throw new IOException("Too many peer features");
        }
        // For example, a single feature 2 with value 512 gives mtu min(65529, 512) = 512, which
        // passes the final check.
        for (; count > 0; count--) {
            int feature = in.u8();
            switch (feature) {
                case 0:
                case 2:
                    peer.mtu = Math.min(peer.mtu, in.u16());
                    break;
                case 1:
                    if (in.u32() < 512) {
                        throw new IOException("Peer message limit too small");
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    in.u16();
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    int length = in.u8();
                    if (length > 64) {
                        throw new IOException("Peer name too long");
                    }
                    in.skip(length);
                    break;
                case 10:
                case 11:
                case 12:
                    in.u8();
                    break;
                default:
                    throw new IOException("Unsupported peer feature " + feature);
            }
        }
        // Every byte must be consumed, and the version must lie in 0x302..0x401.
        if (in.position != data.length || peer.mtu < 512
                || peer.version < 770 || peer.version > 1025) {
            throw new IOException("Invalid peer offer");
        }
        return peer;
    }

    /**
     * The extended query starts with type 5, 1 and a zero word; the plain one starts with type 1,
     * flags 0 and 1. Both end with the camera profile.
     */
    static byte[] query(boolean extended) {
        Writer out = extended
                ? new Writer().u8(5).u8(1).u16(0)
                : new Writer().u8(1).u8(0).u8(1);
        return out.str(CAMERA).toByteArray();
    }

    /**
     * Answers a discovery query with one record holding one service, LOCAL, on the camera profile.
     * A type 5 query gets a type 6 reply with a 32-bit record count. A type 1 query gets a type 2
     * reply that echoes its flags, adds a 32-bit word for flags 2 or 3, and uses a 16-bit count.
     */
    static byte[] capabilities(byte[] query, int peerVersion) throws IOException {
        Reader in = new Reader(query);
        int type = in.u8();
        Writer out = new Writer();
        if (type == 5) {
            out.u8(6).u32(1);
        } else if (type == 1) {
            int flags = in.u8();
            if (flags != 0 && flags != 2 && flags != 3) {
                throw new IOException("Unsupported discovery query");
            }
            out.u8(2).u8(flags);
            if (flags >= 2) {
                out.u32(0x54480301);
            }
            out.u16(1);
        } else {
            throw new IOException("Not a discovery query");
        }
        out.u16(1).str("Gear360 Device01").u16(1).u16(LOCAL).str(CAMERA).u16(256)
                .u8(type == 5 || peerVersion < 0x306 ? 0 : 4);
        // Type 2 service entries end with an extra word; cameraAgent expects it for every type
        // other than 6.
        if (type != 5) {
            out.u16(10);
        }
        return out.toByteArray();
    }

    /**
     * Walks a discovery reply laid out like capabilities() output and returns the id of the last
     * camera-profile service whose role is 1, or -1 if there is none. Type 6 takes the role from
     * the top two flag bits, type 2 from the low two.
     */
    static int cameraAgent(byte[] message) throws IOException {
        Reader in = new Reader(message);
        int type = in.u8();
        long headers;
        if (type == 6) {
            headers = in.u32();
        } else if (type == 2) {
            int flags = in.u8();
            if (flags == 2 || flags == 3) {
                in.u32();
            } else if (flags != 0) {
                throw new IOException("Unsupported capex response");
            }
            headers = in.u16();
        } else {
            throw new IOException("Not a discovery response");
        }
        if (headers > 128) {
            throw new IOException("Too many discovery records");
        }
        int agent = -1;
        for (long headerIndex = 0; headerIndex < headers; headerIndex++) {
            in.u16();
            // Record names may hold up to 64 bytes before the ';'.
            in.str(64);
            int services = in.u16();
            if (services > 128) {
                throw new IOException("Too many service records");
            }
            for (int serviceIndex = 0; serviceIndex < services; serviceIndex++) {
                int id = in.u16();
                String profile = in.profile();
                in.u16();
                int flags = in.u8();
                if (type != 6) {
                    in.u16();
                }
                int role = type == 6 ? flags >>> 6 : flags & 3;
                if (CAMERA.equals(profile) && role == 1) {
                    agent = id;
                }
            }
        }
        return agent;
    }

    /**
     * agents must have the same length as sessions, because Service.parse reads exactly one
     * channel word per session. Each session then gets three parameter bytes, read as qos, data
     * rate and traffic class, and finally one payload byte, which is always 0.
     */
    static byte[] serviceRequest(String profile, int acceptor, int initiator,
            int[] sessions, int[] agents) {
        Writer out = new Writer().u8(1).u16(acceptor).u16(initiator).str(profile)
                .u16(sessions.length);
        for (int session : sessions) {
            out.u16(session);
        }
        for (int agent : agents) {
            out.u16(agent);
        }
        for (int index = 0; index < sessions.length; index++) {
            if (CAPEX.equals(profile)) {
                out.u8(3).u8(1).u8(3);
            } else {
                out.u8(4).u8(0).u8(1);
            }
        }
        for (int index = 0; index < sessions.length; index++) {
            out.u8(0);
        }
        return out.toByteArray();
    }

    /**
     * Echoes the request's ids and profile; the session list is sent only when status is 0,
     * otherwise the count is written as 0.
     */
    static byte[] serviceResponse(Service request, int status) {
        Writer out = new Writer().u8(2).u16(request.acceptor).u16(request.initiator)
                .str(request.profile).u8(status).u16(status == 0 ? request.sessions.length : 0);
        if (status == 0) {
            for (int session : request.sessions) {
                out.u16(session);
            }
        }
        return out.toByteArray();
    }

    static final class Peer {
        int version;
        /**
         * Configuration byte copied from the description; nothing here checks it.
         */
        int config;
        int software;
        /**
         * Largest message the peer accepts; kept as long because it is read as an unsigned 32-bit
         * value.
         */
        long apdu;
        int mtu;
        int sessions;
        int timeout;
        int tlMode;
        int window;
        /**
         * Checksum mode as received, 0 or 1; checksum is derived from it.
         */
        int clMode;
        boolean checksum;

        /**
         * Reads a type 5 or type 6 description in the same field order that description() writes.
         * It rejects peers below minimum limits, then caps version at 768 and mtu at 0xfff9 so
         * that later use stays within this side's protocol and frame limits.
         */
        static Peer parse(byte[] message) throws IOException {
            Reader in = new Reader(message);
            int type = in.u8();
            if (type != 5 && type != 6) {
                throw new IOException("Unsupported peer description");
            }
            Peer peer = new Peer();
            peer.version = in.u16();
            peer.software = in.u16();
            if (type == 6 && in.u8() != 0) {
                throw new IOException("Peer rejected connection");
            }
            peer.config = in.u8();
            peer.apdu = in.u32();
            peer.mtu = in.u16();
            peer.sessions = in.u16();
            peer.timeout = in.u16();
            peer.tlMode = in.u8();
            peer.window = in.u16();
            peer.clMode = in.u8();
            if (peer.clMode != 0 && peer.clMode != 1) {
                throw new IOException("Unsupported camera checksum mode " + peer.clMode);
            }
            if (peer.version < 512 || peer.version > 1025 || peer.mtu < 512
                    || peer.apdu < 512 || peer.sessions < 4) {
                throw new IOException("Unsupported peer limits");
            }
            peer.version = Math.min(peer.version, 768);
            peer.mtu = Math.min(peer.mtu, 0xfff9);
            peer.checksum = peer.clMode == 1;
            return peer;
        }
    }

    static final class Service {
        int type;
        int acceptor;
        int initiator;
        String profile;
        int status;
        int[] sessions;
        int[] channels;
        int[] qos;
        int[] dataRate;
        int[] trafficClass;
        int[] payload;

        /**
         * Reads a service message in the layout written by serviceRequest (type 1) or
         * serviceResponse (type 2). For type 2, the channel and parameter arrays stay all zero.
         */
        static Service parse(byte[] message) throws IOException {
            Reader in = new Reader(message);
            Service service = new Service();
            service.type = in.u8();
            if (service.type != 1 && service.type != 2) {
                throw new IOException("Unsupported service message");
            }
            service.acceptor = in.u16();
            service.initiator = in.u16();
            service.profile = in.profile();
            if (service.type == 2) {
                service.status = in.u8();
            }
            int count = in.u16();
            if (count > 16) {
                throw new IOException("Too many channels");
            }
            service.sessions = new int[count];
            service.channels = new int[count];
            service.qos = new int[count];
            service.dataRate = new int[count];
            service.trafficClass = new int[count];
            service.payload = new int[count];
            Set<Integer> used = new HashSet<>();
            for (int index = 0; index < count; index++) {
                service.sessions[index] = in.u16();
                // Session ids must lie in 1..1019 and be unique; Set.add returns false for a
                // repeated id.
                if (service.sessions[index] < 1
                        || service.sessions[index] >= CONTROL - 3
                        || !used.add(service.sessions[index])) {
                    throw new IOException("Invalid session ID");
                }
            }
            if (service.type == 1) {
                for (int index = 0; index < count; index++) {
                    service.channels[index] = in.u16();
                }
                for (int index = 0; index < count; index++) {
                    service.qos[index] = in.u8();
                    service.dataRate[index] = in.u8();
                    service.trafficClass[index] = in.u8();
                }
                for (int index = 0; index < count; index++) {
                    service.payload[index] = in.u8();
                }
            }
            // The message must end exactly after the last field, so extra bytes are rejected
            // rather than ignored.
            if (in.position != message.length) {
                throw new IOException("Unexpected service trailing bytes");
            }
            return service;
        }
    }

    static final class Reader {
        private final byte[] bytes;
        /**
         * Index of the next unread byte; parseOffer and Service.parse read it directly to check
         * that the whole message was consumed.
         */
        private int position;

        Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        int u8() throws IOException {
            if (position >= bytes.length) {
                throw new EOFException("Truncated camera protocol packet");
            }
            return bytes[position++] & 0xff;
        }

        int u16() throws IOException {
            // Java evaluates operands left to right, so the first byte read becomes the high byte.
            return u8() << 8 | u8();
        }

        /**
         * Returns a long so that values of 2^31 and above stay positive.
         */
        long u32() throws IOException {
            return ((long) u16() << 16) | u16();
        }

        void skip(int count) throws IOException {
            // Compares against the bytes remaining, so a large count cannot overflow position +
            // count.
            if (count < 0 || count > bytes.length - position) {
                throw new EOFException("Truncated field");
            }
            position += count;
        }

        /**
         * Returns the text before the next ';', consuming the ';' too. The check before each read
         * allows up to maximum bytes of content, so ";" alone gives "".
         */
        String str(int maximum) throws IOException {
            int start = position;
            while (true) {
                if (position >= bytes.length || position - start > maximum) {
                    throw new IOException("Invalid string field");
                }
                if (u8() == ';') {
                    return new String(bytes, start, position - start - 1, StandardCharsets.UTF_8);
                }
            }
        }

        // A profile starting with '=' is a fixed 17-byte identifier instead of a ';'-terminated string.
        String profile() throws IOException {
            if (position < bytes.length && bytes[position] == '=') {
                skip(17);
                // The returned string includes the '='; ISO_8859_1 maps each of the 17 bytes to
                // exactly one char.
                return new String(bytes, position - 17, 17, StandardCharsets.ISO_8859_1);
            }
            return str(128);
        }
    }

    static class Writer extends ByteArrayOutputStream {
        Writer u8(int value) {
            // ByteArrayOutputStream keeps only the low 8 bits, which the multi-byte writers rely
            // on when they pass unmasked values.
            write(value);
            return this;
        }

        Writer u16(int value) {
            // Big-endian: the high byte is written first, matching Reader.u16.
            return u8(value >>> 8).u8(value);
        }

        Writer u32(long value) {
            return u16((int) (value >>> 16)).u16((int) value);
        }

        Writer raw(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }

        Writer str(String value) {
            // Appends the ';' that Reader.str stops at.
            return raw(value.getBytes(StandardCharsets.UTF_8)).u8(';');
        }
    }
}
