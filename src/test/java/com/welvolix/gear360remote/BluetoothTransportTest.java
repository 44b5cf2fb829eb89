/*
 * Drives CameraAgent's readLink on a background thread against a Robolectric RFCOMM socket.
 * camera() writes framed packets into the agent's input stream, and agentFrame() reads and splits
 * what the agent writes to the socket's output sink. Harness reflection sets private agent state
 * and calls private methods such as startServices. Each test either waits for the "connected"
 * event or for the reader thread to end, then checks the recorded events or the exception readLink
 * threw.
 */
package com.welvolix.gear360remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * CameraAgent's link after the CameraSetup gate: the handshake and authentication need the
 * imported libraries, so the agent starts as a verified session and the camera's side is played
 * through Robolectric's Bluetooth socket streams with frames built by DirectProtocol.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTransportTest {
    /**
     * A copy-on-write list, because callbacks append from the reader thread while the test thread
     * polls and reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Written by the reader thread and read after join, hence volatile.
     */
    private volatile Exception failure;
    private CameraAgent agent;
    private BluetoothSocket socket;
    private InputStream fromAgent;
    private Thread reader;

    @Before public void verifiedLink() throws Exception {
        socket = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF").createRfcommSocketToServiceRecord(UUID.randomUUID());
        fromAgent = shadowOf(socket).getOutputStreamSink();
        agent = new CameraAgent(null, "11:22:33:44:55:66", new CameraAgent.Events() {
            @Override public void connected() { events.add("connected"); }
            @Override public void received(int channel, String json) { events.add(channel + " " + json); }
            @Override public void lost(String reason) { events.add("lost " + reason); }
            @Override public void diagnostic(String message) { }
        });
        // These three private fields are set directly so readLink starts past the stage the
        // handshake and authentication would reach.
        Harness.set(agent, "described", true);
        Harness.set(agent, "authenticated", true);
        Harness.set(agent, "version", 0x201);
        // readLink blocks on the socket, so it runs on its own thread; any exception it throws is
        // kept in failure for assertions.
        reader = new Thread(() -> {
            try {
                Harness.call(agent, "readLink", socket, false);
            } catch (Exception e) {
                failure = e;
            }
        });
        // After start, setup polls until the agent's output field is set, which marks that
        // readLink has the socket's stream and frames can be exchanged.
        reader.start();
        while (Harness.get(agent, "output") == null) Thread.sleep(5);
    }

    @After public void stop() throws Exception {
        // shutdown ends the link so readLink returns; the join is bounded to 100 ms so a stuck
        // reader cannot hang teardown.
        agent.shutdown();
        reader.join(100);
    }

    /**
     * Wraps the message in a data frame for the given session, packs it with the same false flag
     * readLink was started with, and flushes so the reader sees it at once.
     */
    private void camera(int session, byte[] message) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(DirectProtocol.packet(DirectProtocol.frame(session, message), false));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** The next data frame the agent sends: its session, then its message. */
    private Object[] agentFrame() throws Exception {
        byte[] frame = DirectProtocol.readPacket(fromAgent, false);
        // The session is ten bits: the low nibble of byte 0, then the top six bits of byte 1. For
        // 901 (binary 1110000101), byte 0 holds 0xE and byte 1 holds 5<<2 = 0x14, so (14<<6)|5 =
        // 901.
        int session = ((frame[0] & 0x0F) << 6) | ((frame[1] & 0xFC) >>> 2);
        // The message starts after the two header bytes.
        return new Object[]{session, Arrays.copyOfRange(frame, 2, frame.length)};
    }

    private DirectProtocol.Service agentService() throws Exception {
        Object[] frame = agentFrame();
        // Service messages travel on session 1023, the value with all ten bits set.
        assertEquals(1023, frame[0]);
        return DirectProtocol.Service.parse((byte[]) frame[1]);
    }

    /**
     * Used by tests that expect the link to end; it fails if readLink has not returned within five
     * seconds.
     */
    private void waitForReader() throws Exception {
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    /** Discovery service, capability exchange, camera channels, then JSON both ways on session 901. */
    private void openCommandChannel() throws Exception {
        // startServices makes the agent send the discovery service request first.
        Harness.call(agent, "startServices");
        DirectProtocol.Service discovery = agentService();
        assertEquals(DirectProtocol.CAPEX, discovery.profile);
        // The camera accepts the discovery service with status 0.
        camera(1023, DirectProtocol.serviceResponse(discovery, 0));
        Object[] query = agentFrame();
        assertEquals(900, query[0]);
        // After discovery is accepted, the agent queries capabilities on session 900.
        assertArrayEquals(DirectProtocol.query(true), (byte[]) query[1]);
        // A capability reply listing the camera profile. The 7 written before the profile name
        // reappears below as the acceptor of the agent's camera service request.
        camera(900, new DirectProtocol.Writer().u8(2).u8(0).u16(1).u16(1).str("Gear 360").u16(1)
                .u16(7).str(DirectProtocol.CAMERA).u16(256).u8(1).u16(10).toByteArray());
        DirectProtocol.Service channels = agentService();
        assertEquals(DirectProtocol.CAMERA, channels.profile);
        assertEquals(7, channels.acceptor);
        assertArrayEquals(new int[]{204, 222, 230}, channels.channels);
        // Accepting the camera service is what leads the agent to report connected, which the loop
        // below waits for.
        camera(1023, DirectProtocol.serviceResponse(channels, 0));
        while (!events.contains("connected")) Thread.sleep(5);
    }

    @Test public void servicesOpenAndCarryCameraMessages() throws Exception {
        openCommandChannel();
        // Camera JSON on session 901 carries SocketPayload's leading type byte.
        camera(901, SocketPayload.encode("{\"properties\":{\"msgId\":\"info\"}}"));
        agent.send("{\"properties\":{\"msgId\":\"widget-info-req\"}}");
        Object[] sent = agentFrame();
        assertEquals(901, sent[0]);
        assertEquals("{\"properties\":{\"msgId\":\"widget-info-req\"}}", SocketPayload.decode((byte[]) sent[1]));
        while (events.size() < 2) Thread.sleep(5);
        // Index 1, because index 0 is "connected"; the message arrives reported as channel 204.
        assertEquals("204 {\"properties\":{\"msgId\":\"info\"}}", events.get(1));
    }

    @Test public void wrongFrameEndsTheLink() throws Exception {
        // A packet whose frame header the agent refuses; readLink throws and the thread ends.
        shadowOf(socket).getInputStreamFeeder().write(DirectProtocol.packet(new byte[]{(byte) 0xE0, 0, 1}, false));
        waitForReader();
        assertEquals("Unsupported transport version", failure.getMessage());
    }

    @Test public void refusedServiceIsAnsweredThenEndsTheLink() throws Exception {
        openCommandChannel();
        // A request for a profile ServiceAcceptance does not accept, so rejection returns
        // "unsupported profile".
        camera(1023, DirectProtocol.serviceRequest("/system/Other", 1, 2, new int[]{5}, new int[]{204}));
        DirectProtocol.Service answer = agentService();
        // The agent answers the refused request, here with type 2 and status 1, before the link
        // ends.
        assertEquals(2, answer.type);
        assertEquals(1, answer.status);
        waitForReader();
        assertEquals("Service request declined: unsupported profile /system/Other", failure.getMessage());
    }

    @Test public void unexpectedAcknowledgementEndsTheLink() throws Exception {
        Harness.call(agent, "startServices");
        DirectProtocol.Service discovery = agentService();
        // The acknowledgement is changed to name session 901, which the agent never requested, so
        // readLink aborts.
        discovery.sessions = new int[]{901};
        camera(1023, DirectProtocol.serviceResponse(discovery, 0));
        waitForReader();
        assertEquals("Unexpected service acknowledgement", failure.getMessage());
    }

    @Test public void lateReturnSocketIsRefusedAndClosed() throws Exception {
        ReturnConnection<BluetoothSocket> handoff = new ReturnConnection<>();
        handoff.outgoing(socket);
        // The outgoing socket commits first, so ReturnConnection refuses any later return socket.
        assertTrue(handoff.commit(socket));
        BluetoothSocket late = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF").createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Connected first, so the assertion below shows that offer itself closed the refused
        // socket.
        late.connect();
        assertFalse(handoff.offer(late));
        assertFalse(late.isConnected());
        // No return socket was stored, so await just waits its 10 ms and returns null.
        assertNull(handoff.await(10));
    }

    /**
     * With a real device, start runs the full connect path, which stops at the setup gate; the
     * first event must be that loss, and connected must never appear.
     */
    @Test public void connectStopsAtTheCameraSetupGate() throws Exception {
        CameraAgent gated = new CameraAgent(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF"), "11:22:33:44:55:66", new CameraAgent.Events() {
            @Override public void connected() { events.add("connected"); }
            @Override public void received(int channel, String json) { }
            @Override public void lost(String reason) { events.add("lost " + reason); }
            @Override public void diagnostic(String message) { }
        });
        gated.start();
        // Bounded to five seconds so the test fails rather than hangs if no event arrives.
        long end = System.currentTimeMillis() + 5000;
        while (events.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(events.toString(), events.get(0).startsWith("lost Direct connection stopped: IOException - Import Gear 360 Manager 1.5.00.1 first."));
        assertFalse(events.contains("connected"));
    }
}
