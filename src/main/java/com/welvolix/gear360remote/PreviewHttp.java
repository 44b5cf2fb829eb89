/*
 * Checks the header block of a live-view response, throwing IOException unless the status is
 * HTTP/1.0 or HTTP/1.1 with 200 or 206, the content type is not multipart, and any content range
 * starts at byte zero.
 */
package com.welvolix.gear360remote;

import java.io.IOException;
import java.util.Locale;

final class PreviewHttp {
    static void validate(String headers) throws IOException {
        String[] lines = headers.split("\r\n");
        // Splitting on runs of spaces into at most three parts keeps a reason phrase with spaces
        // in the third part.
        String[] status = lines[0].split(" +", 3);
        if (status.length < 2 || (!status[0].equals("HTTP/1.1") && !status[0].equals("HTTP/1.0"))
                || (!status[1].equals("200") && !status[1].equals("206"))) {
            throw new IOException("Camera HTTP response: " + lines[0]);
        }
        // The status line is checked too; lowercasing makes name matching case-insensitive, and
        // substring(14) skips "content-range:", so "bytes 0-999/5000" passes and "bytes
        // 100-999/5000" fails.
        for (String header : lines) {
            String name = header.toLowerCase(Locale.US);
            if (name.startsWith("content-type:") && name.contains("multipart/")) {
                throw new IOException("Multipart camera stream is unsupported");
            }
            // A ranged (206) response is accepted only when it begins at byte zero.
            if (status[1].equals("206") && name.startsWith("content-range:")
                    && !name.substring(14).trim().matches("bytes 0-[0-9]+/([0-9]+|\\*)")) {
                throw new IOException("Camera stream range does not begin at zero");
            }
        }
    }
}
