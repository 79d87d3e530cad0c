package util;

import core.ApiRequestBuilder;

public class OrderIdStore {
    /** The stored orderId, or null when there is none. */
    public static String getOrderId(ApiRequestBuilder store) {
        return store.getValue("orderId", null);
    }
}
