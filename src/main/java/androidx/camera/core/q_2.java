package androidx.camera.core;

/** The build's helper that turns a payment type (1 to 4) into its index in SwitchMap.PAYMENT_TYPE. */
public class q_2 {
    public static int k(int type) {
        return type - 1;
    }
}
