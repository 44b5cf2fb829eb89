/*
 * Framing state of one camera link: frames carry no checksum until the camera is verified, and
 * then CRC framing follows the checksum mode the handshake negotiated.
 */
package com.welvolix.gear360remote;

final class TransportPhase {
    private int clMode;
    private boolean checksum;

    void negotiate(int version, int clMode) {
        this.clMode = clMode;
        checksum = false;
    }

    void authenticated(CameraAuthentication authentication) {
        checksum = authentication.verified() && clMode == 1;
    }

    boolean checksum() {
        return checksum;
    }
}
