package core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import network.RequestClient;

/**
 * The stored payment request (string fields kept in one SharedPreferences file per store number)
 * and the base of the gateway API classes, which give the URL, client and headers of a call.
 */
public class ApiRequestBuilder {
    private final String storeName;
    private final Map<String, String> values = new HashMap<>();

    public ApiRequestBuilder() {
        this(0);
    }

    public ApiRequestBuilder(int store) {
        this.storeName = "payment_request_" + store;
    }

    public void load(Context context) {
        this.values.clear();
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            this.values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = preferences(context).edit().clear();
        for (Map.Entry<String, String> entry : this.values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public void reset() {
        this.values.clear();
    }

    public void putValue(String key, String value) {
        this.values.put(key, value);
    }

    public String getValue(String key, String defaultValue) {
        String value = this.values.get(key);
        return value == null ? defaultValue : value;
    }

    /** The gateway's base URL, from the system property gateway.url (ending in "/"). */
    public String getBaseUrl(String stage) {
        return System.getProperty("gateway.url", "");
    }

    public RequestClient getClient() {
        return new RequestClient();
    }

    public Map<String, String> getHeaders(String token) {
        return Collections.singletonMap("Authorization", "Bearer " + token);
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(this.storeName, Context.MODE_PRIVATE);
    }

    public static class SwitchMap {
        /** Indexed by PaymentTypeIndex.of(type): type 1 is case 1 (Amazon Pay), type 3 case 2 (PhonePe), 2 and 4 the default (UPI). */
        public static final int[] PAYMENT_TYPE = {1, 0, 2, 0};
    }
}
