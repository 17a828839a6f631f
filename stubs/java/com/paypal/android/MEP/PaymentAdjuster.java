// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): works out shipping and tax once the buyer's address is known.
package com.paypal.android.MEP;

import java.util.Vector;

public interface PaymentAdjuster {

    Vector<MEPReceiverAmounts> adjustAmountsAdvanced(MEPAddress address, String currency,
                                                     Vector<MEPReceiverAmounts> receivers);
}
