// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): hears how a checkout ended.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {

    void onPaymentCanceled(String paymentStatus);
}
