/*
 * The camera's JSON messages. Every message is {"properties":{"msgId":"...", ...}}; a value is
 * either plain text or an object whose "description" holds the text, as in cmd-rsp's result.
 * Requests nest their fields the way the camera's messages do: list.items for widget info and
 * action.items for commands.
 */
package com.welvolix.gear360remote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class Protocol {
    static String description(JSONObject message, String key) {
        Object value = message.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONObject) return ((JSONObject) value).optString("description");
        return String.valueOf(value);
    }

    /** msgId and the names of the other properties; values stay out of the log. */
    static String summary(JSONObject message) {
        JSONObject properties = message.optJSONObject("properties");
        if (properties == null) return "message without properties";
        List<String> keys = new ArrayList<>();
        for (Iterator<String> i = properties.keys(); i.hasNext();) {
            String key = i.next();
            if (!key.equals("msgId")) keys.add(key);
        }
        Collections.sort(keys);
        return properties.optString("msgId", "?") + " " + keys;
    }

    static JSONObject requestStatus() {
        return message("widget-info-req");
    }

    static JSONObject clock(Date now, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        return put(message("date-time-rsp"), "date-time", format.format(now), "time-zone", zone.getID());
    }

    static JSONObject phoneStatus() {
        return put(message("widget-info-rsp"), "list", items("phone-state", "connected"));
    }

    static JSONObject phoneInfo(String model) {
        return put(message("info"), "model-name", model);
    }

    static JSONObject mode(String mode) {
        return put(message("cmd-req"), "action", items("mode", mode));
    }

    static JSONObject liveView() {
        return put(message("cmd-req"), "action", items("command", "liveview"));
    }

    private static JSONObject message(String id) {
        return put(new JSONObject(), "properties", put(new JSONObject(), "msgId", id));
    }

    private static JSONObject items(String key, String value) {
        return put(new JSONObject(), "items", put(new JSONObject(), key, value));
    }

    /** Adds name/value pairs to the properties of a message, or to a plain object. */
    private static JSONObject put(JSONObject target, Object... pairs) {
        JSONObject fields = target.optJSONObject("properties") == null ? target : target.optJSONObject("properties");
        try {
            for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return target;
    }
}
