/*
 * Test helpers: launches MainActivity, stands in for the Bluetooth session that the CameraSetup
 * gate keeps closed here (a CameraAgent whose command channel writes to memory), decodes what the
 * app sends, and hands the app a Network whose sockets reach the stand-in camera on loopback.
 */
package com.welvolix.gear360remote;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Network;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.SocketFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;

final class Harness {
    /**
     * setup() takes the activity through create, start and resume before any helper runs.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The command channel's output: every frame the app sends accumulates here.
     */
    final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    /**
     * Offset into wire of bytes already decoded by sent(), so each call returns only newer
     * messages.
     */
    private int read;

    static Object get(Object target, String name) throws Exception {
        // Looks only at fields declared by the object's own class; an inherited field gives
        // NoSuchFieldException.
        Field field = field(target.getClass(), name);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Invokes the first declared method with the given name and argument count, with arguments
     * unboxed as needed, for example 0xcc passed as int. An exception the method throws is
     * unwrapped and rethrown as the test's failure.
     */
    static Object call(Object target, String name, Object... arguments) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, arguments);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The state CameraAgent's connected event leaves: command channel 901 open, writing to wire. */
    Harness connected() throws Exception {
        // Built with a null device and null events. Setting the command session and output
        // directly puts the agent in the state a connected link leaves, without any Bluetooth.
        CameraAgent agent = new CameraAgent(null, "AA:BB:CC:DD:EE:FF", null);
        set(agent, "command", 901);
        set(agent, "output", wire);
        set(activity, "agent", agent);
        set(activity, "connected", true);
        // Recomputes button states from the connected flag just set.
        call(activity, "updateControls");
        return this;
    }

    void receive(String json) throws Exception {
        // Channel 0xcc is 204, the channel on which the agent reports camera JSON.
        call(activity, "receive", 0xcc, json);
        idle();
    }

    /** JSON messages the app has sent since the last call, decoded from the framed packets. */
    List<JSONObject> sent() throws Exception {
        // Idles first so messages queued on the activity's threads are written before decoding.
        idle();
        byte[] bytes = wire.toByteArray();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes, read, bytes.length - read);
        List<JSONObject> messages = new ArrayList<>();
        while (in.available() > 0) {
            // Each packet is read without checksum; the two frame header bytes are dropped, then
            // decode strips the type byte.
            byte[] frame = DirectProtocol.readPacket(in, false);
            messages.add(new JSONObject(SocketPayload.decode(Arrays.copyOfRange(frame, 2, frame.length))));
        }
        // Marks everything decoded, so the next call starts after it.
        read = bytes.length;
        return messages;
    }

    static String id(JSONObject message) throws Exception {
        return message.getJSONObject("properties").getString("msgId");
    }

    /** Also stands in for the window's hardware renderer, which gives each TextureView its surface. */
    void idle() throws Exception {
        TextureView preview = (TextureView) get(activity, "previewView");
        // A surface is attached only when the view has none, so an existing texture is kept.
        if (!preview.isAvailable()) preview.setSurfaceTexture(new SurfaceTexture(false));
        // The worker HandlerThread's looper is drained before the main looper, so work the worker
        // posts to the main thread runs in the same idle.
        shadowOf(((HandlerThread) get(activity, "thread")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms and idles between polls. On timeout it fails with both status texts and
     * the diagnostic log snapshot.
     */
    void waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; status=" + text("status") + "; preview=" + text("previewStatus") + "\n" + ((DiagnosticLog) get(activity, "diagnosticLog")).snapshot());
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Reads a private TextView field by name; reflection failures become unchecked so assertions
     * can call it freely.
     */
    String text(String field) {
        try {
            return ((TextView) get(activity, field)).getText().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Button button(String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    /**
     * Depth-first search for an exact label. It returns null when no button matches, so tapping an
     * unknown label fails with NullPointerException.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    void tap(String label) throws Exception {
        button(label).performClick();
        idle();
    }

    /** A camera Wi-Fi network whose sockets connect whatever camera address is asked to 127.0.0.1:port. */
    static Network loopback(int port) {
        // Only the no-argument createSocket is usable; its connect ignores the requested endpoint
        // and goes to loopback on the given port, keeping the caller's timeout.
        return new Network(4242) {
            @Override public SocketFactory getSocketFactory() {
                return new SocketFactory() {
                    @Override public Socket createSocket() {
                        return new Socket() {
                            @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
                                super.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout);
                            }
                        };
                    }

                    // The other factory methods throw, so any code path using them fails instead
                    // of reaching a real network.
                    @Override public Socket createSocket(String host, int p) { throw new UnsupportedOperationException(); }
                    @Override public Socket createSocket(String host, int p, InetAddress local, int lp) { throw new UnsupportedOperationException(); }
                    @Override public Socket createSocket(InetAddress host, int p) { throw new UnsupportedOperationException(); }
                    @Override public Socket createSocket(InetAddress host, int p, InetAddress local, int lp) { throw new UnsupportedOperationException(); }
                };
            }
        };
    }
}
