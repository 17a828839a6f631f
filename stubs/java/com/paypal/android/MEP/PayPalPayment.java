// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): a payment to check out.
package com.paypal.android.MEP;

/**
 * A payment; the app hands it from PayPalUtils to PayPal.checkout without reading it.
 */
public class PayPalPayment {
}
