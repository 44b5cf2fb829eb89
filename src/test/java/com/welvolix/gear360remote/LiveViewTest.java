package com.welvolix.gear360remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.view.TextureView;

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
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        app = new Harness().connected();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((TextureView) Harness.get(app.activity, "previewView")).setSurfaceTexture(new SurfaceTexture(false));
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
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(Harness.loopback(camera.port()));
        app.receive("{\"properties\":{\"msgId\":\"device-desc-url\",\"url\":\"http://192.168.107.1:7676/description.xml\"}}");
        app.waitFor(() -> app.text("previewStatus").equals("Live View Is Moving"), 20_000);
        return callback;
    }

    @Test public void liveViewJoinsHotspotAndShowsStream() throws Exception {
        openLive();
        assertTrue(camera.streams >= 1);
        assertTrue(camera.actions.isEmpty());
        app.tap("Stop Live View");
        assertEquals("Live camera view stopped", app.text("previewStatus"));
        ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test public void lostCameraWifiEndsTheStream() throws Exception {
        ConnectivityManager.NetworkCallback callback = openLive();
        callback.onLost(Harness.loopback(camera.port()));
        app.idle();
        assertNull(Harness.get(app.activity, "livePreview"));
        assertFalse((Boolean) Harness.get(app.activity, "wifiReady"));
        assertFalse(app.text("previewStatus").equals("Live View Is Moving"));
    }
}
