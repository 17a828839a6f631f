package com.solrafen.norranex.payments.paypal;

import android.util.Log;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

/**
 * Hears how a PayPal checkout of the PayPal button (the item id) or of the old shopping cart (the
 * user id) ended. The views tell the user through the activity result of the checkout.
 */
public class ResultDelegate implements PayPalResultDelegate, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ResultDelegate.class.getSimpleName();

    private final String id;

    public ResultDelegate(String id) {
        this.id = id;
    }

    @Override
    public void onPaymentCanceled(String paymentStatus) {
        Log.i(TAG, "PayPal payment of " + id + " canceled: " + paymentStatus);
    }
}
