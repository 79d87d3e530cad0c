/*
 * Drives a payment screen through three server calls. initiatePayment posts the order; on an OK
 * reply, orderListener stores the returned transaction id and token in params and hands the reply
 * to the subclass's onOrderCreated. checkPaymentStatus polls a status endpoint every 2.5 seconds
 * until a final status arrives or five retries have passed. checkDroppedUserStatus reports an
 * abandoned payment and always ends in cancelPayment. The calls share params, the progress dialog
 * and paymentState, and every finishing path ends in returnResult, which sets the activity result,
 * resets the saved request state and finishes the activity.
 */
package app.payment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import api.DroppedUserApi;
import api.FailureCallback;
import api.PaymentApi;
import api.SuccessCallback;
import api.VerifyOrderApi;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import core.ApiRequestBuilder;
import core.PaymentTypeIndex;
import network.RequestClient;
import session.SessionCleaner;
import util.OrderIdStore;

public abstract class AbstractPaymentActivity extends PaymentBaseActivity {
    /**
     * Counts non-final status replies. verifyListener stops polling once this reaches 5, and
     * nothing in this class resets it.
     */
    private int retryCount;
    public final String logTag = getClass().getName();
    public ProgressDialog progressDialog;
    /**
     * The delayed poll runs only while this is 3. Every finishing path sets it to 5, which stops
     * any poll still pending.
     */
    public int paymentState = 0;
    public int paymentType;
    /**
     * Set while an initiate or status request is outstanding and cleared by each reply callback.
     * It is saved in onSaveInstanceState.
     */
    public boolean paymentInProgress;
    /**
     * Shared failure path for initiatePayment and checkPaymentStatus, so a transport failure
     * becomes a FAILED result rather than a retry.
     */
    public FailureCallback failureListener = new FailureCallback() {
        @Override
        public void onFailure(String str) {
            AbstractPaymentActivity.hideProgressDialog(AbstractPaymentActivity.this);
            AbstractPaymentActivity abstractPaymentActivity = AbstractPaymentActivity.this;
            abstractPaymentActivity.paymentInProgress = false;
            // Inside the callback, toString() is the callback object's own, not the activity's.
            abstractPaymentActivity.eventLogger.logEvent(44, toString(), Collections.singletonMap("failure_message", str));
            AbstractPaymentActivity.this.failPayment("Unable to process request.", false);
        }
    };
    public SuccessCallback verifyListener = new SuccessCallback() {
        @Override
        public void onSuccess(String str) {
            AbstractPaymentActivity.this.paymentInProgress = false;
            HashMap<String, String> hashMap = new HashMap<>();
            try {
                // A reply without txStatus makes get throw JSONException, which the catch below
                // turns into a verification failure.
                JSONObject jSONObject = new JSONObject(str);
                // A final status or too many retries ends polling; otherwise check again later.
                if (jSONObject.get("txStatus").equals("SUCCESS") || jSONObject.get("txStatus").equals("FAILURE") || jSONObject.get("txStatus").equals("FAILED") || jSONObject.get("txStatus").equals("CANCELLED") || AbstractPaymentActivity.this.retryCount >= 5) {
                    // Every key of the reply is copied as a string, so the caller receives the
                    // whole server response and not only txStatus.
                    Iterator<String> keys = jSONObject.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        if (next != null) {
                            hashMap.put(next, jSONObject.get(next).toString());
                        }
                    }
                    AbstractPaymentActivity.hideProgressDialog(AbstractPaymentActivity.this);
                    AbstractPaymentActivity.this.eventLogger.logEvent(43, toString(), null);
                    // CANCELLED, or a non-final status after the fifth retry, is not in
                    // finishWithResult's list, so it goes on to the dropped-user call. For
                    // example, a PENDING reply with retryCount 5 leads to checkDroppedUserStatus
                    // and then cancelPayment.
                    AbstractPaymentActivity.this.finishWithResult(hashMap);
                    return;
                }
                AbstractPaymentActivity.this.retryCount++;
                AbstractPaymentActivity.this.eventLogger.logEvent(42, toString(), null);
                // After 2500 ms the status is checked again only if paymentState is still 3. A
                // cancel or a result arriving in the meantime therefore ends the loop.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AbstractPaymentActivity.this.paymentState == 3) {
                            AbstractPaymentActivity.this.checkPaymentStatus();
                        }
                    }
                }, 2500L);
            } catch (JSONException e) {
                e.printStackTrace();
                AbstractPaymentActivity.this.eventLogger.logEvent(44, toString(), Collections.singletonMap("failure_message", e.getMessage()));
                AbstractPaymentActivity.this.failPayment("Error in payment verification", false);
            }
        }
    };

    public SuccessCallback orderListener = new SuccessCallback() {
        @Override
        public void onSuccess(String str) {
            AbstractPaymentActivity abstractPaymentActivity = AbstractPaymentActivity.this;
            // The flag is cleared and the dialog hidden before parsing, so both happen whether the
            // reply is OK, an error or unparseable.
            abstractPaymentActivity.paymentInProgress = false;
            AbstractPaymentActivity.hideProgressDialog(abstractPaymentActivity);
            try {
                JSONObject jSONObject = new JSONObject(str);
                if (jSONObject.get("status").equals("OK")) {
                    // Later requests read these values: the status and dropped-user requests send
                    // transactionId in the body and token in the headers.
                    AbstractPaymentActivity.this.params.put("transactionId", jSONObject.getString("transactionId"));
                    AbstractPaymentActivity.this.params.put("token", jSONObject.getString("jwtToken"));
                    AbstractPaymentActivity.this.eventLogger.logEvent(37, toString(), null);
                    AbstractPaymentActivity.this.onOrderCreated(jSONObject);
                } else {
                    String string = jSONObject.getString("message");
                    AbstractPaymentActivity.this.eventLogger.logEvent(38, toString(), Collections.singletonMap("failure_message", string));
                    AbstractPaymentActivity.this.failPayment(string, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AbstractPaymentActivity.this.eventLogger.logEvent(38, toString(), Collections.singletonMap("failure_message", "Unable to process this request"));
                AbstractPaymentActivity.this.failPayment("Unable to process this request", false);
            }
        }
    };

    @Override
    public boolean isConfirmOnExit() {
        // Defaults to true when nothing is stored; onBackPressed reads the same key with the same
        // default.
        return Boolean.parseBoolean(this.preferenceStore.getValue("confirmOnExit", Boolean.TRUE.toString()));
    }

    public abstract void onOrderCreated(JSONObject jSONObject) throws NoSuchAlgorithmException, JSONException;

    @Override
    public String getStage() {
        // Defaults to PROD. The request paths get the billpay/ prefix only when the value is
        // exactly TEST.
        return this.preferenceStore.getValue("stage", "PROD").toString();
    }

    @Override
    public int getOrientationSetting() {
        // A stored value that is not numeric makes parseInt throw NumberFormatException.
        return Integer.parseInt(this.preferenceStore.getValue("orientation", "0"));
    }

    /**
     * Only SUCCESS, FAILURE and FAILED, in any case, return straight to the caller. A missing
     * txStatus or any other value, such as CANCELLED or PENDING, triggers the dropped-user call,
     * which ends in cancelPayment.
     */
    public void finishWithResult(Map<String, String> map) {
        this.paymentState = 5;
        if (map.containsKey("txStatus") && (map.get("txStatus").equalsIgnoreCase("SUCCESS") || map.get("txStatus").equalsIgnoreCase("FAILURE") || map.get("txStatus").equalsIgnoreCase("FAILED"))) {
            recordStatus(map.get("txStatus"));
            returnResult(this, map);
            return;
        }
        checkDroppedUserStatus();
    }

    /**
     * Always sets FAILED, so finishWithResult returns at once. The toast is shown only
     * when showToast is true. orderId is included only if one was stored.
     */
    public void failPayment(String message, boolean showToast) {
        HashMap<String, String> hashMap = new HashMap<>();
        String orderId = OrderIdStore.getOrderId(this.preferenceStore);
        if (orderId != null) {
            hashMap.put("orderId", orderId);
        }
        hashMap.put("txMsg", message);
        hashMap.put("txStatus", "FAILED");
        if (showToast) {
            Toast.makeText(this, "Payment failed.", Toast.LENGTH_SHORT).show();
        }
        finishWithResult(hashMap);
    }

    /**
     * Unlike failPayment, this returns CANCELLED directly without going through finishWithResult.
     * That keeps the dropped-user callbacks, which call it, from starting another dropped-user
     * call.
     */
    public void cancelPayment() {
        this.paymentState = 5;
        recordStatus("CANCELLED");
        HashMap<String, String> hashMap = new HashMap<>();
        String orderId = OrderIdStore.getOrderId(this.preferenceStore);
        if (orderId != null) {
            hashMap.put("orderId", orderId);
        }
        hashMap.put("txStatus", "CANCELLED");
        returnResult(this, hashMap);
    }

    public static void hideProgressDialog(AbstractPaymentActivity activity) {
        activity.dismissProgressDialog();
    }

    public static int getRetryCount(AbstractPaymentActivity activity) {
        return activity.retryCount;
    }

    /**
     * Post-increment, so the count before the increase is returned; a count of 2 returns 2 and
     * leaves 3.
     */
    public static int incrementRetryCount(AbstractPaymentActivity activity) {
        return activity.retryCount++;
    }

    /**
     * Dismiss errors are swallowed and the field is nulled in finally, so the next showProgress
     * always builds a new dialog.
     */
    private void dismissProgressDialog() {
        try {
            ProgressDialog progressDialog = this.progressDialog;
            if (progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception unused) {
        } finally {
            this.progressDialog = null;
        }
    }

    /**
     * Always reports RESULT_OK whatever txStatus holds, so the receiver must read txStatus from
     * the extras. Each map entry becomes a string extra next to a fixed type extra.
     */
    public static void returnResult(Activity activity, Map<String, String> map) {
        Intent intent = new Intent();
        intent.putExtra("type", "CashFreeResponse");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        activity.setResult(Activity.RESULT_OK, intent);
        // The saved request state is reset and saved before finish, and the session is cleared
        // after it.
        ApiRequestBuilder apiRequestBuilder = new ApiRequestBuilder(1);
        apiRequestBuilder.reset();
        apiRequestBuilder.save(activity);
        activity.finish();
        SessionCleaner.clear();
    }

    public void showProgress(String str, String str2) {
        // No dialog is shown on an activity that is finishing.
        if (isFinishing()) {
            return;
        }
        ProgressDialog progressDialog = this.progressDialog;
        // An existing dialog is reused. Its title and message change only when it is hidden, so a
        // dialog already on screen keeps its old text.
        if (progressDialog == null) {
            ProgressDialog progressDialog2 = new ProgressDialog(this);
            this.progressDialog = progressDialog2;
            progressDialog2.setTitle(str);
            this.progressDialog.setMessage(str2);
            // Not cancelable, so back or an outside tap cannot dismiss it while a request runs.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Objects.requireNonNull(AbstractPaymentActivity.this);
                }
            });
        } else if (!progressDialog.isShowing()) {
            this.progressDialog.setTitle(str);
            this.progressDialog.setMessage(str2);
        }
        this.progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // With confirmation on, Yes starts the dropped-user call and No only closes the dialog;
        // with it off, back starts that call at once. super.onBackPressed is never called, so back
        // alone does not finish the activity.
        if (Boolean.parseBoolean(this.preferenceStore.getValue("confirmOnExit", Boolean.TRUE.toString()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Exiting payment");
            builder.setMessage("Are you sure you want to exit payment?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AbstractPaymentActivity.this.checkDroppedUserStatus();
                }
            });
            builder.setNegativeButton("No", null);
            Dialog dialog = builder.create();
            if (!isFinishing()) {
                dialog.show();
                return;
            }
            return;
        }
        checkDroppedUserStatus();
    }

    public void checkPaymentStatus() {
        this.paymentInProgress = true;
        this.eventLogger.logEvent(41, toString(), null);
        try {
            showProgress("Checking", "Please wait while we check the status of your payment.");
        } catch (Exception unused) {
            this.eventLogger.logEvent(33, toString(), null);
        }
        ApiRequestBuilder verifyOrderApi = new VerifyOrderApi();
        String stage = getStage();
        int type = this.paymentType;
        HashMap<String, String> params = this.params;
        SuccessCallback successCallback = this.verifyListener;
        FailureCallback failureCallback = this.failureListener;
        StringBuilder urlBuilder = new StringBuilder().append(verifyOrderApi.getBaseUrl(stage));
        // PaymentTypeIndex.of gives an index into the builder's lookup table. Cases 1 and 2 pick
        // their own status paths, and every other value uses the default path.
        int typeIndex = VerifyOrderApi.SwitchMap.PAYMENT_TYPE[PaymentTypeIndex.of(type)];
        String testPrefix = "billpay/";
        StringBuilder pathBuilder;
        String path;
        switch (typeIndex) {
            case 1:
                pathBuilder = new StringBuilder();
                // On stage TEST the path is prefixed, so the default case becomes the base URL
                // plus "billpay/upi/checkStatusPayRequest".
                pathBuilder.append(!stage.equals("TEST") ? "" : testPrefix);
                path = "amazonpayment/checkstatus";
                break;
            case 2:
                pathBuilder = new StringBuilder();
                pathBuilder.append(!stage.equals("TEST") ? "" : testPrefix);
                path = "phonepepayment/checkstatus";
                break;
            default:
                pathBuilder = new StringBuilder();
                pathBuilder.append(!stage.equals("TEST") ? "" : testPrefix);
                path = "upi/checkStatusPayRequest";
                break;
        }
        String url = urlBuilder.append(pathBuilder.append(path).toString()).toString();
        RequestClient client = verifyOrderApi.getClient();
        // The token is the one stored by orderListener; until an order is created, params.get
        // returns null for it.
        Map<String, String> headers = verifyOrderApi.getHeaders(params.get("token"));
        Log.d("VerifyOrderApi", "Payment verification params");
        HashMap<String, String> body = new HashMap<>();
        String orderId = params.get("orderId");
        String appId = params.get("appId");
        String transactionId = params.get("transactionId");
        body.put("orderId", orderId);
        Log.d("VerifyOrderApi", "orderId" + orderId);
        body.put("appId", appId);
        Log.d("VerifyOrderApi", "appId" + appId);
        body.put("transactionId", transactionId);
        Log.d("VerifyOrderApi", "transactionId" + transactionId);
        // Only payment type 4 sends paymentCode; other types leave the key out of the body.
        if (type == 4) {
            String paymentCode = params.get("paymentCode");
            body.put("paymentCode", paymentCode);
            Log.d("VerifyOrderApi", "paymentCode" + paymentCode);
        }
        // Replies go to verifyListener, which may schedule this method again.
        client.send(url, headers, body, successCallback, failureCallback);
    }

    /**
     * Both callbacks end in cancelPayment, so the reply content is ignored and the outcome is
     * always CANCELLED.
     */
    public void checkDroppedUserStatus() {
        try {
            showProgress("", "Please wait...");
        } catch (Exception unused) {
            this.eventLogger.logEvent(34, toString(), null);
        }
        this.eventLogger.logEvent(46, toString(), null);
        ApiRequestBuilder droppedUserApi = new DroppedUserApi();
        String stage = getStage();
        int type = this.paymentType;
        HashMap<String, String> params = this.params;
        SuccessCallback successCallback = new SuccessCallback() {
            @Override
            public void onSuccess(String str) {
                AbstractPaymentActivity abstractPaymentActivity = AbstractPaymentActivity.this;
                abstractPaymentActivity.paymentState = 5;
                abstractPaymentActivity.eventLogger.logEvent(47, toString(), null);
                AbstractPaymentActivity.hideProgressDialog(AbstractPaymentActivity.this);
                AbstractPaymentActivity.this.cancelPayment();
            }
        };
        FailureCallback failureCallback = new FailureCallback() {
            @Override
            public void onFailure(String str) {
                AbstractPaymentActivity abstractPaymentActivity = AbstractPaymentActivity.this;
                abstractPaymentActivity.paymentState = 5;
                abstractPaymentActivity.eventLogger.logEvent(48, toString(), Collections.singletonMap("failure_message", str));
                AbstractPaymentActivity.hideProgressDialog(AbstractPaymentActivity.this);
                AbstractPaymentActivity.this.cancelPayment();
            }
        };
        StringBuilder urlBuilder = new StringBuilder().append(droppedUserApi.getBaseUrl(stage));
        int typeIndex = DroppedUserApi.SwitchMap.PAYMENT_TYPE[PaymentTypeIndex.of(type)];
        // Unlike the other two requests, this path does not depend on the payment type; only the
        // TEST prefix varies.
        String url = urlBuilder.append(new StringBuilder().append(stage.equals("TEST") ? "billpay/" : "")
                .append("upi/droppedUserStatus").toString()).toString();
        RequestClient client = droppedUserApi.getClient();
        Map<String, String> headers = droppedUserApi.getHeaders(params.get("token"));
        HashMap<String, String> body = new HashMap<>();
        String orderId = params.get("orderId");
        String appId = params.get("appId");
        String transactionId = params.get("transactionId");
        body.put("orderId", orderId);
        body.put("appId", appId);
        body.put("transactionId", transactionId);
        client.send(url, headers, body, successCallback, failureCallback);
    }

    /**
     * i picks the endpoint and the extra body fields; it is not stored in paymentType here.
     */
    public void initiatePayment(int i) {
        this.eventLogger.logEvent(36, toString(), null);
        try {
            showProgress("Initiating Payment", "Please wait...");
        } catch (Exception unused) {
            this.eventLogger.logEvent(35, toString(), null);
        }
        this.paymentInProgress = true;
        PaymentApi paymentApi = new PaymentApi();
        String stage = getStage();
        HashMap<String, String> params = this.params;
        SuccessCallback successCallback = this.orderListener;
        FailureCallback failureCallback = this.failureListener;
        StringBuilder urlBuilder = new StringBuilder().append(paymentApi.getBaseUrl(stage));
        int typeIndex = PaymentApi.SwitchMap.PAYMENT_TYPE[PaymentTypeIndex.of(i)];
        String testPrefix = "billpay/";
        StringBuilder pathBuilder;
        String path;
        switch (typeIndex) {
            case 1:
                pathBuilder = new StringBuilder();
                pathBuilder.append(!stage.equals("TEST") ? "" : testPrefix);
                path = "amazonpayment/processpayment";
                break;
            case 2:
                pathBuilder = new StringBuilder();
                pathBuilder.append(!stage.equals("TEST") ? "" : testPrefix);
                path = "phonepepayment/processpayment";
                break;
            default:
                pathBuilder = new StringBuilder();
                pathBuilder.append(!stage.equals("TEST") ? "" : testPrefix);
                path = "checkout/post/upi-submit";
                break;
        }
        String url = urlBuilder.append(pathBuilder.append(path).toString()).toString();
        RequestClient client = paymentApi.getClient();
        // The headers use tokenData from params, not the token that orderListener stores later.
        Map<String, String> headers = paymentApi.getHeaders(params.get("tokenData"));
        String paymentMode = paymentApi.getParam(params, "paymentMode");
        String orderId = paymentApi.getParam(params, "orderId");
        String orderCurrency = paymentApi.getParam(params, "orderCurrency");
        String paymentModes = paymentApi.getParam(params, "paymentModes");
        String source = paymentApi.getParam(params, "source");
        String orderNote = paymentApi.getParam(params, "orderNote");
        String appId = paymentApi.getParam(params, "appId");
        String customerName = paymentApi.getParam(params, "customerName");
        String customerEmail = paymentApi.getParam(params, "customerEmail");
        String customerPhone = paymentApi.getParam(params, "customerPhone");
        String tokenData = paymentApi.getParam(params, "tokenData");
        String orderAmount = paymentApi.getParam(params, "orderAmount");
        String vendorSplit = paymentApi.getParam(params, "vendorSplit");
        String notifyUrl = paymentApi.getParam(params, "notifyUrl");
        String accountNumber = paymentApi.getParam(params, "accountNumber");
        String ifsc = paymentApi.getParam(params, "ifsc");
        String paymentSplits = paymentApi.getParam(params, "paymentSplits");
        HashMap<String, String> body = new HashMap<>();
        // paymentMode is sent only when non-empty, while the fields below are always put into the
        // body.
        if (!paymentMode.isEmpty()) {
            body.put("paymentMode", paymentMode);
        }
        if (i == 3) {
            body.put("phonePeVersionCode", paymentApi.getParam(params, "phonePeVersionCode"));
            if (!params.containsKey("tags") || !paymentApi.getParam(params, "tags").isEmpty()) {
                body.put("CreateOrderApi", String.format("phonepe tags :%s", paymentApi.getParam(params, "tags")));
            }
        }
        body.put("orderId", orderId);
        body.put("orderCurrency", orderCurrency);
        body.put("source", source);
        body.put("paymentModes", paymentModes);
        body.put("orderNote", orderNote);
        body.put("appId", appId);
        body.put("tokenData", tokenData);
        body.put("customerName", customerName);
        body.put("customerEmail", customerEmail);
        body.put("customerPhone", customerPhone);
        body.put("orderAmount", orderAmount);
        body.put("vendorSplit", vendorSplit);
        body.put("notifyUrl", notifyUrl);
        body.put("paymentSplits", paymentSplits);
        body.put("accountNumber", accountNumber);
        body.put("ifsc", ifsc);
        client.send(url, headers, body, successCallback, failureCallback);
    }

    /**
     * Each step has its own catch, so a missing action bar cannot stop the orientation from being
     * set. 0 requests portrait; any other value requests landscape.
     */
    public static void applyOrientation(AppCompatActivity activity, int i) {
        try {
            ActionBar supportActionBar = activity.getSupportActionBar();
            Objects.requireNonNull(supportActionBar);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception unused) {
        }
        try {
            if (i == 0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception unused2) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only paymentInProgress is saved here; retryCount and paymentState are not.
        bundle.putBoolean("PAYMENT_IN_PROGRESS", this.paymentInProgress);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroy() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgressDialog();
            this.progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dropped on every stop, so after returning to the activity none shows until
        // the next showProgress.
        dismissProgressDialog();
    }
}
