package app.payment;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * The payment activity that a calling app starts. The int extra paymentType picks the method
 * (1 Amazon Pay, 2 UPI, 3 PhonePe, 4 UPI with paymentCode; 2 when absent). Once the order is
 * created, its status is polled.
 */
public class PaymentActivity extends AbstractPaymentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyOrientation(this, getOrientationSetting());
        this.paymentType = getIntent().getIntExtra("paymentType", 2);
        if (savedInstanceState == null || !savedInstanceState.getBoolean("PAYMENT_IN_PROGRESS")) {
            initiatePayment(this.paymentType);
        }
    }

    @Override
    public void onOrderCreated(JSONObject jSONObject) {
        this.paymentState = 3;
        checkPaymentStatus();
    }
}
