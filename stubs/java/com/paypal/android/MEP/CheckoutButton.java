// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): the PayPal pay button.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

    private final int textType;

    CheckoutButton(Context context, int textType) {
        super(context);
        this.textType = textType;
        updateButton();
    }

    /**
     * Puts the button back to its first state, ready for another checkout.
     */
    public void updateButton() {
        setText(textType == 1 ? "Donate with PayPal" : "Pay with PayPal");
        setEnabled(true);
    }
}
