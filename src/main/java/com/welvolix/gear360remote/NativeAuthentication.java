/*
 * Wraps the native client authentication handle: the constructor creates it from two identifiers,
 * respond answers the camera challenge, confirm checks the camera confirmation, and close releases
 * it. Each payload is checked against a fixed size, and each native result at or below zero
 * becomes an IOException. Loading the native library happens once per process under the class
 * lock, while the protocol version is set on every load call. selfTest runs the whole exchange
 * against the packaged server half with fixed identifiers.
 */
package com.welvolix.gear360remote;

import com.sec.android.WSM.ClientNative;
import com.sec.android.WSM.CommonNative;
import com.sec.android.WSM.ServerNative;

import java.io.IOException;
import java.util.Arrays;

// Adapter around Samsung's native authentication library.
final class NativeAuthentication implements CameraAuthentication.Engine {
    /**
     * Read and written only inside the synchronized load method.
     */
    private static boolean loaded;

    private final ClientNative client = new ClientNative();
    private long handle;

    NativeAuthentication(String cameraId, String appId) throws IOException {
        // The library must be loaded and the protocol selected before any native method of the
        // client is called.
        load();
        handle = client.init(cameraId, appId);
        check(handle, "initialize client");
    }

    static synchronized void load() throws IOException {
        try {
            if (!loaded) {
                CameraSetup.load();
                loaded = true;
            }
            // This runs on every call, even after the library is already loaded.
            check(new CommonNative().setProtocolVersion(1), "select legacy authentication");
        } catch (LinkageError e) {
            throw new IOException("Authentication library could not load on this phone (" + e.getClass().getSimpleName()
                    + "). Share diagnostics.", e);
        }
    }

    static void check(long result, String operation) throws IOException {
        // Zero and negative results both fail; a result of 0 from init gives "Authentication could
        // not initialize client (result=0)".
        if (result <= 0) {
            throw new IOException("Authentication could not " + operation + " (result=" + result + ")");
        }
    }

    @Override
    public byte[] respond(byte[] challenge) throws IOException {
        // The challenge must pass the 70-byte check; the 102-byte response buffer is filled by the
        // native call and checked afterwards.
        CameraAuthentication.validatePayload(challenge, 70);
        byte[] response = new byte[102];
        check(client.checkAndGenerateServerChallenge(handle, challenge, response), "answer camera challenge");
        CameraAuthentication.validatePayload(response, 102);
        return response;
    }

    @Override
    public void confirm(byte[] confirmation) throws IOException {
        CameraAuthentication.validatePayload(confirmation, 35);
        check(client.checkClientResponse(handle, confirmation), "verify camera confirmation");
    }

    @Override
    public void close() {
        // The handle is zeroed after destroy, so a second close does nothing.
        if (handle > 0) {
            client.destroy(handle);
            handle = 0;
        }
    }

    // Uses the packaged server half to exercise the real JNI flow without user payloads, then closes every handle.
    static void selfTest() throws IOException {
        load();
        ServerNative server = new ServerNative();
        long serverHandle = server.init("10:20:30:40:50:60", "10:20:30:40:50:62");
        check(serverHandle, "initialize local self-test");
        // Try-with-resources closes the client handle, and the finally block destroys the server
        // handle even when a step throws.
        try (NativeAuthentication client = new NativeAuthentication("10:20:30:40:50:60", "10:20:30:40:50:62")) {
            // The steps mirror a real exchange: a 70-byte challenge, a 102-byte response, then a
            // 35-byte confirmation.
            byte[] clientChallenge = new byte[70];
            check(server.generateClientChallenge(serverHandle, clientChallenge), "generate local challenge");
            byte[] serverResponse = client.respond(clientChallenge);
            byte[] clientResponse = new byte[35];
            check(server.checkAndGenerateClientResponse(serverHandle, serverResponse, clientResponse),
                    "verify local response");
            client.confirm(clientResponse);
            // After a successful run the exchanged buffers are overwritten with zeros.
            Arrays.fill(clientChallenge, (byte) 0);
            Arrays.fill(serverResponse, (byte) 0);
            Arrays.fill(clientResponse, (byte) 0);
        } finally {
            server.destroy(serverHandle);
        }
    }
}
