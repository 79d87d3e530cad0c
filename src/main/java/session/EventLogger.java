package session;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Records each event of the payment session in the session's log and in android.util.Log. */
public class EventLogger {
    static final List<String> SESSION_LOG = new ArrayList<>();

    public void logEvent(int id, String source, Map<String, String> extras) {
        String entry = id + " " + source + (extras == null ? "" : " " + extras);
        SESSION_LOG.add(entry);
        Log.d("EventLogger", entry);
    }
}
