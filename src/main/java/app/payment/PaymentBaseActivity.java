package app.payment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.HashMap;

import core.ApiRequestBuilder;
import session.EventLogger;

/**
 * Holds the payment request: onCreate takes the launching Intent's extras, as strings, into params
 * and into the stored request (store 1), which it saves.
 */
public abstract class PaymentBaseActivity extends AppCompatActivity {
    public HashMap<String, String> params = new HashMap<>();
    public ApiRequestBuilder preferenceStore = new ApiRequestBuilder(1);
    public EventLogger eventLogger = new EventLogger();

    public abstract boolean isConfirmOnExit();

    public abstract String getStage();

    public abstract int getOrientationSetting();

    /** Records the attempt's final txStatus among the session's events. */
    public void recordStatus(String txStatus) {
        this.eventLogger.logEvent(45, toString(), Collections.singletonMap("txStatus", txStatus));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                this.params.put(key, value);
                this.preferenceStore.putValue(key, value);
            }
        }
        this.preferenceStore.save(this);
    }
}
