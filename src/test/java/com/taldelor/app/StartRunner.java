package com.taldelor.app;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric as the host, the Dart side played from a call file
 * (-Dcalls=FILE; a line: channel, method, arguments as JSON). Prints each reply and event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private static final String[] EVENT_CHANNELS = {"com.taldelor/vpn_permission_event", "com.taldelor/geo_progress"};

    @Test
    public void run() throws Exception {
        DartSide dart = new DartSide();
        Map<String, List<Object>> events = new HashMap<>();
        // Listeners are attached before the first call so that no early event is lost.
        for (String channel : EVENT_CHANNELS) {
            events.put(channel, dart.listen(channel));
        }
        // Counts of events already printed per channel, so each event prints only once.
        Map<String, Integer> shown = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // At most three parts, so the JSON argument may itself hold spaces.
            String[] parts = line.split("\\s+", 3);
            // A line with no third part calls with null arguments.
            Object args = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
            DartSide.Reply reply = dart.call(parts[0], parts[1], args);
            // Let what the call set going (the service, worker threads) settle before the next one.
            dart.await(() -> false, 500);
            System.out.println(parts[0] + " " + parts[1] + " -> " + reply);
            for (String channel : EVENT_CHANNELS) {
                List<Object> list = events.get(channel);
                for (int i = shown.getOrDefault(channel, 0); i < list.size(); i++) {
                    System.out.println("  event " + channel + ": " + list.get(i));
                }
                shown.put(channel, list.size());
            }
        }
    }

    /** JSON as the Flutter codec hands it over: Map, List, Integer/Long/Double, Boolean, String, null. */
    private static Object plain(Object json) throws Exception {
        // Nested objects and arrays are converted all the way down, so the handler never sees
        // org.json types.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes plain null, as the codec would pass it.
        return json == JSONObject.NULL ? null : json;
    }
}
