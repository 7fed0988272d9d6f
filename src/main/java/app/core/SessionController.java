/*
 * Writes a crash report file. A lazily created singleton takes a snapshot from EventQueue and
 * turns its records and batches into JSON arrays. Those sit next to the crash's class, message and
 * stack trace, and the text is saved under a fresh id from AppSettings through FileCache.
 */
package app.core;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionController {
    public static SessionController instance;

    public static synchronized SessionController getInstance() {
        if (instance == null) {
            instance = new SessionController();
        }
        return instance;
    }

    // Closes the running session with the crash: its records and batches are saved with the report
    public void startSession(ErrorReport errorReport) {
        // Taken outside the try, so an exception from the snapshot reaches the caller instead of
        // being logged.
        Object[] snapshot = EventQueue.getInstance().takeSnapshot(true);
        try {
            Throwable throwable = errorReport.getThrowable();
            JSONObject crash = new JSONObject();
            crash.put("class", throwable.getClass().getName());
            crash.put("message", throwable.getMessage());
            crash.put("stackTrace", Log.getStackTraceString(throwable));

            JSONObject session = new JSONObject();
            // snapshot[0] is read as the records list and snapshot[1] as the batches list. Any
            // other shape fails with a ClassCastException that the catch logs, and nothing is
            // saved.
            session.put("records", toJsonArray((List<?>) snapshot[0]));
            session.put("batches", toJsonArray((List<?>) snapshot[1]));
            session.put("crash", crash);
            FileCache.saveBytes(AppSettings.getInstance().generateId(), TextUtils2.toBytes(session.toString()));
        } catch (Exception e) {
            ErrorLog.logException(e, ObfuscatedStrings.decodeString(""));
        }
    }

    public static JSONArray toJsonArray(List<?> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            // Every item must implement JsonSource; list order is kept in the array.
            array.put(((JsonSource) item).toJson());
        }
        return array;
    }
}
