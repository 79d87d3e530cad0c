/*
 * Robolectric tests that launch PaymentActivity against a StubGateway HTTP server running in the
 * same JVM, then assert on the result intent and on the requests the gateway recorded. Because
 * RequestClient works on a real thread and posts back to the paused main looper, the tests
 * alternate short real sleeps with idling the looper until a condition holds. Each test gets a
 * fresh gateway, and its URL is passed through the gateway.url system property that
 * ApiRequestBuilder.getBaseUrl reads.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import gateway.StubGateway;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import core.ApiRequestBuilder;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private StubGateway gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new StubGateway();
        // The property is JVM-wide and is replaced before each test, so every request goes to this
        // test's own gateway. url() ends in "/", as getBaseUrl expects.
        System.setProperty("gateway.url", gateway.url());
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * Every intent carries a full default order, o1 for 10.00 with token "tok". The extras
     * arguments are name/value pairs: Integer and Boolean values stay typed so getIntExtra and
     * getBoolean can read them, and any other value is put as a String. An odd count of arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    private static Intent order(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("appId", "app1").putExtra("orderId", "o1").putExtra("orderAmount", "10.00")
                .putExtra("customerPhone", "9999999999").putExtra("tokenData", "tok");
        for (int i = 0; i < extras.length; i += 2) {
            Bundle bundle = new Bundle();
            if (extras[i + 1] instanceof Integer) {
                bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                bundle.putBoolean((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                bundle.putString((String) extras[i], (String) extras[i + 1]);
            }
            // putExtras merges the pair into the intent, so a pair such as ("orderId", "o2")
            // replaces the default value.
            intent.putExtras(bundle);
        }
        return intent;
    }

    private static PaymentActivity launch(Intent intent) {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // started the payment when this returns.
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    /** Runs the main looper, 100 ms of its clock at a time, while the gateway answers, until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Stops after 1000 rounds, about 5 s of real time and 100 s of looper time, without
        // failing. Callers that need the condition assert it afterwards, as finish does.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // The real sleep lets the worker thread and the gateway's server thread progress.
            // idleFor then runs the callbacks they posted, along with any delayed messages that
            // have come due.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Bundle finish(Activity activity) throws InterruptedException {
        // runUntil can time out quietly, so this assertion is what fails a test whose activity
        // never finishes.
        runUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    /** How many requests the gateway answered at this path, as sent. */
    private long calls(String path) {
        // The trailing space stops a path from also counting longer paths that start with it. A
        // request is counted only if the gateway routed it: a 404 is never recorded. The list is
        // shared by all activities launched in one test.
        return gateway.requests.stream().filter(r -> r.startsWith(path + " ")).count();
    }

    @Test
    public void upiPaymentSettledAsSuccessReturnsTheGatewayFields() throws Exception {
        PaymentActivity activity = launch(order());
        // settle returns false until the submit request has created order o1, so the loop keeps
        // the looper running until then and marks the order SUCCESS for the next status check to
        // see.
        runUntil(() -> gateway.settle("o1", "SUCCESS"));
        Bundle result = finish(activity);
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals("CashFreeResponse", result.getString("type"));
        assertEquals("SUCCESS", result.getString("txStatus"));
        assertEquals("o1", result.getString("orderId"));
        // T1 is the first order's transaction id, since this gateway has received no other order.
        assertEquals("T1", result.getString("transactionId"));
        assertEquals("10.00", result.getString("orderAmount"));
        // Store 1 is the SharedPreferences file that PaymentBaseActivity saves the intent extras
        // into. After a success the test expects it to hold no orderId.
        ApiRequestBuilder stored = new ApiRequestBuilder(1);
        stored.load(activity);
        assertNull(stored.getValue("orderId", null));
    }

    @Test
    public void endpointsFollowPaymentTypeAndStage() throws Exception {
        // The three launches share one gateway, and the gateway's orders are keyed by orderId, so
        // each launch uses its own id: o1 by default, then o2 and o3.
        launch(order("paymentType", 1));
        runUntil(() -> calls("/amazonpayment/checkstatus") > 0);
        launch(order("paymentType", 3, "phonePeVersionCode", "7", "tags", "x", "orderId", "o2"));
        runUntil(() -> calls("/phonepepayment/checkstatus") > 0);
        // The test expects stage TEST to prefix the UPI paths with "billpay/", while the other
        // launches use the bare paths. The gateway strips the prefix when routing.
        launch(order("stage", "TEST", "orderId", "o3"));
        runUntil(() -> calls("/billpay/upi/checkStatusPayRequest") > 0);
        // Each launch is expected to create its order exactly once, while status checks may
        // repeat, hence the greater-than-zero checks.
        assertEquals(1, calls("/amazonpayment/processpayment"));
        assertTrue(calls("/amazonpayment/checkstatus") > 0);
        String phonePe = gateway.requests.stream().filter(r -> r.startsWith("/phonepepayment/processpayment ")).findFirst().get();
        // The recorded form is the map's toString, so each field appears as key=value. Here the
        // test expects the extra phonePeVersionCode and a CreateOrderApi field built from tags.
        assertTrue(phonePe.contains("phonePeVersionCode=7") && phonePe.contains("CreateOrderApi=phonepe tags :x"));
        assertTrue(calls("/phonepepayment/checkstatus") > 0);
        assertEquals(1, calls("/billpay/checkout/post/upi-submit"));
        assertTrue(calls("/billpay/upi/checkStatusPayRequest") > 0);
    }

    @Test
    public void pendingOrderIsPolledSixTimesThenCancelled() throws Exception {
        PaymentActivity activity = launch(order());
        Bundle result = finish(activity);
        // No settle is called, so the order stays PENDING. The test expects exactly six status
        // checks, then one droppedUserStatus call that turns the order CANCELLED.
        assertEquals(6, calls("/upi/checkStatusPayRequest"));
        assertEquals(1, calls("/upi/droppedUserStatus"));
        assertEquals("CANCELLED", result.getString("txStatus"));
        assertEquals("o1", result.getString("orderId"));
    }

    @Test
    public void failuresEndAsFailedWithTheirMessage() throws Exception {
        Intent refused = order();
        // Without orderAmount the gateway refuses the order with "orderAmount must be positive".
        // The test expects that message as txMsg, and no dropped-user call, since no order exists.
        refused.removeExtra("orderAmount");
        Bundle result = finish(launch(refused));
        assertEquals("FAILED", result.getString("txStatus"));
        assertEquals("orderAmount must be positive", result.getString("txMsg"));
        assertEquals(0, calls("/upi/droppedUserStatus"));

        PaymentActivity badToken = launch(order());
        runUntil(() -> calls("/upi/checkStatusPayRequest") > 0);
        // Changing the params entry after launch is expected to change the token on the next
        // status call, which then fails the gateway's order-token check.
        badToken.params.put("token", "wrong");
        assertEquals("Error in payment verification", finish(badToken).getString("txMsg"));

        // With the server stopped, the connection fails and RequestClient reports an IOException.
        // The test expects a generic message rather than the exception's text.
        gateway.stop();
        result = finish(launch(order()));
        assertEquals("FAILED", result.getString("txStatus"));
        assertEquals("Unable to process request.", result.getString("txMsg"));
    }

    @Test
    public void backAsksBeforeLeavingUnlessConfirmOnExitIsFalse() throws Exception {
        PaymentActivity activity = launch(order());
        runUntil(() -> calls("/upi/checkStatusPayRequest") > 0);
        // With confirmOnExit left at its default, back is expected to ask first. The negative
        // button keeps the activity running, and the positive button ends it as CANCELLED.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit payment?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bundle result = finish(activity);
        assertEquals("CANCELLED", result.getString("txStatus"));
        assertEquals("o1", result.getString("orderId"));

        // Passed as a Boolean extra, false is expected to skip the dialog and cancel at once.
        PaymentActivity noConfirm = launch(order("confirmOnExit", false, "orderId", "o2"));
        noConfirm.onBackPressed();
        assertEquals("CANCELLED", finish(noConfirm).getString("txStatus"));
        // A dialog that can no longer be shown must not stop the check.
        PaymentActivity badWindow = launch(order("confirmOnExit", false, "orderId", "o3"));
        // WindowManager.BadTokenException is the error Android throws when a dialog's window can
        // no longer be shown. The test expects the cancel check to go ahead regardless.
        badWindow.progressDialog = new ProgressDialog(badWindow) {
            @Override
            public void show() {
                throw new WindowManager.BadTokenException();
            }
        };
        badWindow.onBackPressed();
        assertEquals("CANCELLED", finish(badWindow).getString("txStatus"));
        // One droppedUserStatus call for each cancelled launch in this test: o1, o2 and o3.
        assertEquals(3, calls("/upi/droppedUserStatus"));
    }

    @Test
    public void orientationSettingPicksPortraitOrLandscape() {
        // 1 is SCREEN_ORIENTATION_PORTRAIT, the default, and 0 is SCREEN_ORIENTATION_LANDSCAPE,
        // chosen when the orientation extra is 1.
        assertEquals(1, launch(order()).getRequestedOrientation());
        assertEquals(0, launch(order("orientation", 1)).getRequestedOrientation());
    }

    @Test
    public void resultSenderReturnsPendingOrCancelledWithTheStoredOrderId() {
        PaymentActivity activity = launch(order());
        // The sender is used directly, so the expected orderId can only come from what the launch
        // stored.
        new PaymentResultSender().returnPending(activity, "Awaiting bank");
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals("PENDING", result.getString("txStatus"));
        assertEquals("Awaiting bank", result.getString("txMsg"));
        assertEquals("o1", result.getString("orderId"));

        activity = launch(order("orderId", "o2"));
        new PaymentResultSender().cancelPayment(activity);
        // 0 is Activity.RESULT_CANCELED, unlike the RESULT_OK that a pending result gets.
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("CANCELLED", shadowOf(activity).getResultIntent().getStringExtra("txStatus"));
        assertEquals("o2", shadowOf(activity).getResultIntent().getStringExtra("orderId"));
    }

    @Test
    public void progressShowsDuringRequestsAndASavedRequestInProgressIsNotSentAgain() throws Exception {
        // Stopping before resume catches the first request still in flight, while the progress
        // dialog is showing.
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class, order()).create().start();
        assertTrue(controller.get().progressDialog.isShowing());
        Bundle state = new Bundle();
        // On save and stop, the test expects PAYMENT_IN_PROGRESS to be recorded and the dialog to
        // be dropped.
        controller.saveInstanceState(state).stop();
        assertTrue(state.getBoolean("PAYMENT_IN_PROGRESS"));
        assertNull(controller.get().progressDialog);
        // Given that state, PaymentActivity.onCreate skips initiatePayment, so only the first
        // activity's submit is counted.
        Robolectric.buildActivity(PaymentActivity.class, order("orderId", "o2")).setup(state);
        runUntil(() -> calls("/upi/checkStatusPayRequest") > 0);
        assertEquals(1, calls("/checkout/post/upi-submit"));
    }

    @Test
    public void onlySuccessFailureAndFailedInAnyCaseAreFinal() throws Exception {
        PaymentActivity activity = launch(order());
        runUntil(() -> calls("/upi/checkStatusPayRequest") > 0);
        Map<String, String> map = new HashMap<>();
        map.put("txStatus", "INCOMPLETE");
        // INCOMPLETE is not final, so the test expects a dropped-user check to run and the result
        // to end as CANCELLED.
        activity.finishWithResult(map);
        assertEquals("CANCELLED", finish(activity).getString("txStatus"));
        assertEquals(1, calls("/upi/droppedUserStatus"));

        activity = launch(order("orderId", "o2"));
        map.put("txStatus", "failure");
        // A lowercase "failure" counts as final. The activity is expected to finish at once,
        // without running the looper, and to pass the status through unchanged.
        activity.finishWithResult(map);
        assertTrue(activity.isFinishing());
        assertEquals("failure", shadowOf(activity).getResultIntent().getStringExtra("txStatus"));
    }
}
