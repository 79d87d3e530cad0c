package core;

/** Turns a payment type (1 to 4) into its index in SwitchMap.PAYMENT_TYPE. */
public class PaymentTypeIndex {
    public static int of(int type) {
        return type - 1;
    }
}
