/*
 * Decides whether a service request from the camera is accepted: only the discovery and camera
 * profiles, each with the channel its setup needs, on sessions not already in use.
 */
package com.welvolix.gear360remote;

import java.util.Set;

final class ServiceAcceptance {
    static String rejection(DirectProtocol.Service requested, int capabilitySession, Set<Integer> mappedSessions) {
        boolean discovery = DirectProtocol.CAPEX.equals(requested.profile);
        if (!discovery && !DirectProtocol.CAMERA.equals(requested.profile)) return "unsupported profile " + requested.profile;
        if (requested.sessions.length == 0) return "no channels requested";
        int needed = discovery ? 255 : 204;
        boolean found = false;
        for (int i = 0; i < requested.sessions.length; i++) {
            if (requested.sessions[i] == capabilitySession || mappedSessions.contains(requested.sessions[i])) return "session " + requested.sessions[i] + " already in use";
            found |= requested.channels[i] == needed;
        }
        return found ? null : "channel " + needed + " missing";
    }
}
