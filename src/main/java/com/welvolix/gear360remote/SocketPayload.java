/*
 * Text carried on a camera socket channel: one leading type byte, then the UTF-8 text.
 */
package com.welvolix.gear360remote;

import java.nio.charset.StandardCharsets;

final class SocketPayload {
    static byte[] encode(String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[text.length + 1];
        System.arraycopy(text, 0, message, 1, text.length);
        return message;
    }

    static String decode(byte[] message) {
        return new String(message, 1, message.length - 1, StandardCharsets.UTF_8);
    }
}
