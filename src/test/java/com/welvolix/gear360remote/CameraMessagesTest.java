/*
 * Runs MainActivity's message handling through Harness: the app is put into the connected state
 * with an in-memory command channel. receive() injects camera JSON, and sent() decodes only what
 * the app wrote since the previous call, so each assertion sees the next batch of outgoing
 * messages. Tests check both the messages sent back and the status texts and button states that
 * follow.
 */
package com.welvolix.gear360remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth message jobs, through MainActivity's own send and receive paths. */
@RunWith(RobolectricTestRunner.class)
public class CameraMessagesTest {
    private Harness app;

    @Before public void connect() throws Exception {
        app = new Harness().connected();
        // Every test starts after the camera's info message, which carries the model name and
        // hotspot SSID and passphrase.
        app.receive("{\"properties\":{\"msgId\":\"info\",\"model-name\":\"SM-C200\",\"softap-ssid\":\"AP-Gear 360(ABCD)\",\"softap-psword\":\"secret123\"}}");
    }

    private static JSONObject properties(JSONObject message) throws Exception {
        return message.getJSONObject("properties");
    }

    /**
     * Free memory of 25 out of 100 is shown as 25%. The later update reports 200 out of 100, and
     * the line goes back to "Not reported yet" instead of showing that figure.
     */
    @Test public void refreshAsksForStatusAndTheReplyUpdatesTheStatusLines() throws Exception {
        app.tap("Refresh Camera Status");
        List<JSONObject> sent = app.sent();
        assertEquals(1, sent.size());
        assertEquals("widget-info-req", Harness.id(sent.get(0)));
        app.receive("{\"properties\":{\"msgId\":\"widget-info-rsp\",\"list\":{\"items\":{\"record-state\":\"false\",\"free-memory\":\"25\",\"total-memory\":\"100\"}}}}");
        assertEquals("Camera Connected  |  Ready\nPhotos Remaining: Not reported yet\nSD Card Free: 25% (last reported)", app.text("cameraStatus"));
        sent = app.sent();
        assertEquals("info", Harness.id(sent.get(0)));
        app.receive("{\"properties\":{\"msgId\":\"widget-info-update\",\"list\":{\"items\":{\"record-state\":\"true\",\"free-memory\":\"200\",\"total-memory\":\"100\"}}}}");
        assertEquals("Camera Connected  |  Recording\nPhotos Remaining: Not reported yet\nSD Card Free: Not reported yet", app.text("cameraStatus"));
        // While record-state is true, mode buttons are disabled.
        assertFalse("no mode change while the camera records", app.button("Enable Photo Mode").isEnabled());
        assertTrue("phone info goes once per connection", app.sent().isEmpty());
    }

    /**
     * Covers requests that come from the camera. A date-time request gets a reply in yyyy-MM-dd
     * HH:mm:ss with the default zone ID. A status request gets phone-state "connected" followed by
     * the app's own status request. Function 7 set to Video enables Start Video. Input that is not
     * JSON sends nothing.
     */
    @Test public void cameraRequestsAreAnswered() throws Exception {
        app.receive("{\"properties\":{\"msgId\":\"date-time-req\"}}");
        JSONObject clock = properties(app.sent().get(0));
        assertEquals("date-time-rsp", clock.getString("msgId"));
        assertTrue(clock.getString("date-time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(TimeZone.getDefault().getID(), clock.getString("time-zone"));
        app.receive("{\"properties\":{\"msgId\":\"widget-info-req\"}}");
        List<JSONObject> sent = app.sent();
        assertEquals("connected", properties(sent.get(0)).getJSONObject("list").getJSONObject("items").getString("phone-state"));
        assertEquals("widget-info-req", Harness.id(sent.get(1)));
        app.receive("{\"properties\":{\"msgId\":\"config-info\",\"functions\":{\"items\":{\"7\":{\"value\":\"Video\"}}}}}");
        assertTrue(app.button("Start Video").isEnabled());
        app.receive("not json");
        assertTrue(app.sent().isEmpty());
    }

    /**
     * Tapping a mode sends cmd-req with action.items.mode and disables the mode buttons until a
     * reply arrives. With r-code 100 the mode is applied. With r-code 200 the status keeps the
     * previous acknowledgement, but the buttons are enabled again.
     */
    @Test public void modeButtonsApplyTheModeOnlyWhenTheCameraAcknowledges() throws Exception {
        app.tap("Enable Video Mode");
        JSONObject request = properties(app.sent().get(0));
        assertEquals("cmd-req", request.getString("msgId"));
        assertEquals("Video", request.getJSONObject("action").getJSONObject("items").getString("mode"));
        assertFalse(app.button("Enable Photo Mode").isEnabled());
        app.receive("{\"properties\":{\"msgId\":\"cmd-rsp\",\"r-code\":\"100\"}}");
        assertEquals("Camera acknowledged Video mode.", app.text("status"));
        assertTrue(app.button("Start Video").isEnabled());
        assertFalse(app.button("Take Photo").isEnabled());

        app.tap("Enable Photo Mode");
        app.receive("{\"properties\":{\"msgId\":\"cmd-rsp\",\"r-code\":\"200\"}}");
        assertEquals("Camera acknowledged Video mode.", app.text("status"));
        assertTrue(app.button("Enable Photo Mode").isEnabled());
    }

    @Test public void disconnectDropsTheCamera() throws Exception {
        app.tap("Disconnect");
        assertEquals("Disconnected", app.text("status"));
        assertEquals("Camera Not Connected", app.text("cameraStatus"));
        assertFalse(app.button("Refresh Camera Status").isEnabled());
        // This call only discards what the disconnect itself sent, so the next check sees just the
        // live-view tap.
        app.sent();
        app.tap("Open Live Camera View");
        assertTrue(app.sent().isEmpty());
    }
}
