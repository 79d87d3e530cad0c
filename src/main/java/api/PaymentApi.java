package api;

import java.util.Map;

import core.ApiRequestBuilder;

public class PaymentApi extends ApiRequestBuilder {
    /** The request's field, or "" when it is absent. */
    public String getParam(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }
}
