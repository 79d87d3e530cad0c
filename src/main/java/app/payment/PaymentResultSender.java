/*
 * Ends a payment screen from outside the payment activity with a PENDING or CANCELLED result. Each
 * path loads the saved request state to find the stored order id. sendResult then copies the map
 * into the result intent, picks the result code from txStatus, resets the saved state and finishes
 * the activity.
 */
package app.payment;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import core.ApiRequestBuilder;
import session.SessionCleaner;
import util.OrderIdStore;

public class PaymentResultSender {
    public void returnPending(Activity activity, String str) {
        HashMap<String, String> hashMap = new HashMap<>();
        ApiRequestBuilder apiRequestBuilder = new ApiRequestBuilder(1);
        apiRequestBuilder.load(activity);
        String orderId = OrderIdStore.getOrderId(apiRequestBuilder);
        if (orderId != null) {
            hashMap.put("orderId", orderId);
        }
        hashMap.put("txStatus", "PENDING");
        hashMap.put("txMsg", str);
        sendResult(activity, hashMap);
    }

    public void cancelPayment(Activity activity) {
        HashMap<String, String> hashMap = new HashMap<>();
        ApiRequestBuilder apiRequestBuilder = new ApiRequestBuilder(1);
        apiRequestBuilder.load(activity);
        String orderId = OrderIdStore.getOrderId(apiRequestBuilder);
        if (orderId != null) {
            hashMap.put("orderId", orderId);
        }
        hashMap.put("txStatus", "CANCELLED");
        sendResult(activity, hashMap);
    }

    public final void sendResult(Activity activity, Map<String, String> map) {
        int i;
        Intent intent = new Intent();
        intent.putExtra("type", "CashFreeResponse");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // SUCCESS, INCOMPLETE and PENDING, in any case, give RESULT_OK; anything else, including
        // CANCELLED, gives RESULT_CANCELED. A map without txStatus throws NullPointerException
        // here.
        if (!map.get("txStatus").equalsIgnoreCase("SUCCESS") && !map.get("txStatus").equalsIgnoreCase("INCOMPLETE") && !map.get("txStatus").equalsIgnoreCase("PENDING")) {
            i = Activity.RESULT_CANCELED;
        } else {
            i = Activity.RESULT_OK;
        }
        activity.setResult(i, intent);
        ApiRequestBuilder apiRequestBuilder = new ApiRequestBuilder(1);
        apiRequestBuilder.reset();
        apiRequestBuilder.save(activity);
        activity.finish();
        SessionCleaner.clear();
    }
}
