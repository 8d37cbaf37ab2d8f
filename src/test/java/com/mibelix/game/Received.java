package com.mibelix.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gamebackend.stub.BackendServer;
import com.gamebackend.stub.ReceivedRequest;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Test helper: what reached the backend stand-in or an SDK's log, waited for while the main looper runs. */
final class Received {
    private Received() {
    }

    /** The analytics records of this type (and event name, unless null) that reached /sync so far. */
    static List<JSONObject> taRecords(BackendServer server, String type, String eventName) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : server.taEvents()) {
            if (type.equals(record.optString("#type"))
                    && (eventName == null || eventName.equals(record.optString("#event_name")))) {
                found.add(record);
            }
        }
        return found;
    }

    /** The properties of the first such record whose properties match. */
    static JSONObject taRecord(BackendServer server, String type, String eventName, Predicate<JSONObject> match)
            throws InterruptedException {
        return await(type + " " + eventName, () -> {
            for (JSONObject record : taRecords(server, type, eventName)) {
                JSONObject properties = record.optJSONObject("properties");
                if (properties != null && match.test(properties)) return properties;
            }
            return null;
        });
    }

    /** Waits until the path has had at least count requests; returns them all. */
    static List<ReceivedRequest> requests(BackendServer server, String path, int count) throws InterruptedException {
        return await(count + " requests on " + path, () -> {
            List<ReceivedRequest> requests = server.requests(path);
            return requests.size() >= count ? requests : null;
        });
    }

    /** The first log line of a tag starting with tagPrefix that contains the text. */
    static String log(String tagPrefix, String text) throws InterruptedException {
        return await("log " + tagPrefix + ": " + text, () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith(tagPrefix) && item.msg != null && item.msg.contains(text)) return item.msg;
            }
            return null;
        });
    }

    static boolean logged(String tagPrefix, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith(tagPrefix) && item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Runs the main looper until the value is there, for at most GameMessages.WAIT_MS. */
    static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + GameMessages.WAIT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            if (System.currentTimeMillis() > end) throw new AssertionError("never got " + what);
            Thread.sleep(20);
        }
    }
}
