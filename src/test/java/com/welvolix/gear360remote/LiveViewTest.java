/*
 * Runs the live view, photo and video jobs end to end under Robolectric against a StandInCamera
 * HTTP server on loopback, with a shadow HEVC decoder so the streamed frames can be decoded.
 * joinCamera feeds the activity camera info and a widget reply with record-state false, then calls
 * app.sent() once, because openLive expects the liveview command to come first in the next
 * app.sent() list. openLive keeps a fixed order: tap, check the liveview cmd-req, feed its success
 * reply, give the one registered network callback a loopback network, feed the description URL,
 * then wait for the moving status. Tests then check the server's counters and activity fields read
 * through Harness.get.
 */
package com.welvolix.gear360remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;
import android.net.ConnectivityManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    private StandInCamera camera;
    private Harness app;

    @Before public void joinCamera() throws Exception {
        camera = new StandInCamera();
        // The decoder shadow accepts HEVC up to 4096 by 4096 and copies each input buffer to
        // output unchanged, so the short text frames the server sends still decode.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        app = new Harness().connected();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Hotspot details come first; the widget reply then reports that the camera is not
        // recording.
        app.receive("{\"properties\":{\"msgId\":\"info\",\"model-name\":\"SM-C200\",\"softap-ssid\":\"AP-Gear 360(ABCD)\",\"softap-psword\":\"secret123\"}}");
        app.receive("{\"properties\":{\"msgId\":\"widget-info-rsp\",\"list\":{\"items\":{\"record-state\":\"false\"}}}}");
        app.sent();
    }

    @After public void close() throws Exception {
        app.activity.finish();
        camera.close();
    }

    /** Opens live view: liveview command, hotspot request, ready network, video service, stream. */
    ConnectivityManager.NetworkCallback openLive() throws Exception {
        app.tap("Open Live Camera View");
        List<JSONObject> sent = app.sent();
        assertEquals("cmd-req", Harness.id(sent.get(0)));
        assertEquals("liveview", sent.get(0).getJSONObject("properties").getJSONObject("action").getJSONObject("items").getString("command"));
        app.receive("{\"properties\":{\"msgId\":\"cmd-rsp\",\"r-code\":\"100\",\"result\":{\"enum\":\"success\",\"description\":\"liveview\"}}}");
        ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
        // Exactly one callback must be registered after the liveview reply, because
        // iterator().next() takes it without checking which request it belongs to.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // The test calls onAvailable itself, with a network that Harness.loopback builds for the
        // server's port.
        callback.onAvailable(Harness.loopback(camera.port()));
        // StandInCamera serves /description.xml but listens on loopback, not on the host written
        // in this URL.
        app.receive("{\"properties\":{\"msgId\":\"device-desc-url\",\"url\":\"http://192.168.107.1:7676/description.xml\"}}");
        // StandInCamera sends 200 frames 50 ms apart, so each stream lasts about 10 seconds.
        app.waitFor(() -> app.text("previewStatus").equals("Live View Is Moving"), 20_000);
        return callback;
    }

    @Test public void liveViewJoinsHotspotAndShowsStream() throws Exception {
        openLive();
        // streams counts every .avi request and actions counts only SOAP posts, so live view
        // opened a stream without sending any SOAP action.
        assertTrue(camera.streams >= 1);
        assertTrue(camera.actions.isEmpty());
        app.tap("Stop Live View");
        assertEquals("Live camera view stopped", app.text("previewStatus"));
        ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test public void lostCameraWifiEndsTheStream() throws Exception {
        ConnectivityManager.NetworkCallback callback = openLive();
        // The loss goes by hand to the same callback, with the same loopback network.
        callback.onLost(Harness.loopback(camera.port()));
        app.idle();
        assertNull(Harness.get(app.activity, "livePreview"));
        assertFalse((Boolean) Harness.get(app.activity, "wifiReady"));
        assertFalse(app.text("previewStatus").equals("Live View Is Moving"));
    }

    /** The camera reports its dial mode over Bluetooth, as it does on its own. */
    void cameraMode(String mode) throws Exception {
        // mode is pasted into the JSON unescaped, so callers pass plain words such as Photo or
        // Video.
        app.receive("{\"properties\":{\"msgId\":\"cmd-req\",\"action\":{\"items\":{\"mode\":\"" + mode + "\"}}}}");
    }

    @Test public void takePhotoOverCameraWifi() throws Exception {
        // Before live view, this tap only sets a hint in status and nothing reaches the server,
        // which the final shots count of 1 relies on.
        app.tap("Take Photo");
        assertEquals("For photo capture, open Live Camera View first and wait for the picture, then tap Take Photo.", app.text("status"));
        openLive();
        cameraMode("Photo");
        app.tap("Take Photo");
        // busy clears when the capture job ends; only then are the status and the server's single
        // Shot checked.
        app.waitFor(() -> !(Boolean) get("busy"), 20_000);
        assertEquals("Photo captured. Find it on the camera's SD card.", app.text("status"));
        assertEquals(1, camera.shots);
    }

    @Test public void startAndStopVideoOverCameraWifi() throws Exception {
        openLive();
        cameraMode("Video");
        app.tap("Start Video");
        app.waitFor(() -> !(Boolean) get("busy"), 20_000);
        assertTrue(camera.recording);
        assertEquals("recording", get("recording"));
        assertFalse(app.button("Start Video").isEnabled());
        app.tap("Stop Video");
        // Stop Video first asks over Bluetooth for widget info and acts only on the reply fed
        // next, which reports record-state true.
        assertEquals("widget-info-req", Harness.id(app.sent().get(0)));
        app.receive("{\"properties\":{\"msgId\":\"widget-info-rsp\",\"list\":{\"items\":{\"record-state\":\"true\"}}}}");
        app.waitFor(() -> !(Boolean) get("busy"), 20_000);
        // StopRecord on the server cleared recording and counted one clip, and the activity's
        // recording field went back to the string false.
        assertFalse(camera.recording);
        assertEquals(1, camera.clips);
        assertEquals("false", get("recording"));
    }

    @Test public void stopVideoSendsNothingWhenBluetoothReportsIdle() throws Exception {
        openLive();
        cameraMode("Video");
        app.tap("Stop Video");
        app.receive("{\"properties\":{\"msgId\":\"widget-info-rsp\",\"list\":{\"items\":{\"record-state\":\"false\"}}}}");
        app.waitFor(() -> !(Boolean) get("busy"), 20_000);
        assertEquals("The camera is not recording. Live view stays open.", app.text("status"));
        // With record-state false, no SOAP action reached the server at all.
        assertTrue(camera.actions.isEmpty());
    }

    /**
     * Turns the checked exception from Harness.get into IllegalStateException so get can be called
     * inside the waitFor lambdas.
     */
    private Object get(String field) {
        try {
            return Harness.get(app.activity, field);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
