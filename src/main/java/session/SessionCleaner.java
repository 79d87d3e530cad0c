package session;

/** Ends the payment session. */
public class SessionCleaner {
    public static void clear() {
        EventLogger.SESSION_LOG.clear();
    }
}
