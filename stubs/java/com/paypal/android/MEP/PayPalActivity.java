// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): the checkout screen, which always answers "cancelled".
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * There is no PayPal service to pay through: the checkout tells the delegate it was cancelled and
 * finishes with RESULT_CANCELED.
 */
public class PayPalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPal payPal = PayPal.getInstance();
        PayPalResultDelegate delegate = payPal != null ? payPal.takeResultDelegate() : null;
        if (delegate != null) {
            delegate.onPaymentCanceled("CANCELED");
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
