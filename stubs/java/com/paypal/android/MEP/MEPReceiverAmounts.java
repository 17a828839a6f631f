// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): one receiver's amounts.
package com.paypal.android.MEP;

public class MEPReceiverAmounts {

    public MEPAmounts amounts;
}
