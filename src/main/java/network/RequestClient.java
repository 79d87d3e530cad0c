/*
 * Each send call starts its own worker thread, which runs the blocking post and then hands the
 * outcome to a Handler on the main looper, so callers never wait and callbacks run where UI code
 * may touch views. Calls share no state; each one opens and closes its own connection.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import api.FailureCallback;
import api.SuccessCallback;

/**
 * Posts a request's fields as a form on a background thread and hands the answer to the callbacks
 * on the main thread: a 2xx body to onSuccess, any other status or an I/O error to onFailure.
 */
public class RequestClient {
    /**
     * Returns at once. Concurrent calls run in parallel, so their callbacks may arrive in any
     * order. Whichever callback the outcome selects is called without a null check.
     */
    public void send(final String url, final Map<String, String> headers, final HashMap<String, String> body,
                     final SuccessCallback successCallback, final FailureCallback failureCallback) {
        // The Handler is bound to the main looper rather than to the caller's looper, so callbacks
        // reach the main thread even when send is called from a background thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // post turns a non-2xx status into an IOException, so both a bad status and a
                    // network error take the catch path below.
                    final String answer = post(url, headers, body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            successCallback.onSuccess(answer);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getMessage can be null, and String.valueOf then passes the text
                            // "null". For a bad status the message reads, for example, "HTTP 500".
                            failureCallback.onFailure(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocks on network I/O, so it must run off the main thread, as send arranges.
     */
    private static String post(String url, Map<String, String> headers, Map<String, String> body) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            // Only pairs after the first are preceded by "&". For example, a=1 and b="x y" give
            // a=1&b=x+y, in the map's iteration order. A null value is sent as an empty field,
            // because URLEncoder would throw on null.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // This is set before the caller's headers, so a Content-Type in headers replaces it.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the output stream before getResponseCode completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds digit, so 200 to 299 pass and codes such as
            // 404 or 500 throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return answer.toString("UTF-8");
        } finally {
            // Runs on every path, the status throw included, so the connection is released each
            // time.
            connection.disconnect();
        }
    }
}
