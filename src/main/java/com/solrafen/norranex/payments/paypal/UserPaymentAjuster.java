/*
 * Fills in shipping and tax for PayPal MEP payments from the buyer's address, acting as the
 * library's PaymentAdjuster callback. Two flags fixed at construction decide whether each charge
 * is looked up through PayPalUtils. Shipping uses the address country code and tax adds the state,
 * each with the payment amount as text; a disabled charge is set to zero. adjustAmountsAdvanced
 * writes the results into each receiver's existing amounts, while adjustAmount builds a new
 * MEPAmounts. Both log any exception and return null instead of throwing.
 */
package com.solrafen.norranex.payments.paypal;

import android.util.Log;

import com.paypal.android.MEP.MEPAddress;
import com.paypal.android.MEP.MEPAmounts;
import com.paypal.android.MEP.MEPReceiverAmounts;
import com.paypal.android.MEP.PaymentAdjuster;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class UserPaymentAjuster implements PaymentAdjuster, Serializable {

    private static final long serialVersionUID = 10077448l;
    private static final String TAG = UserPaymentAjuster.class.getName();
    /**
     * Set once in the constructor; when false the matching charge is written as zero rather than
     * left untouched.
     */
    private final boolean hasShippingEnabled;
    private final boolean hasTaxEnabled;

    public UserPaymentAjuster(boolean hasShippingEnabled, boolean hasTaxEnabled) {
        this.hasShippingEnabled = hasShippingEnabled;
        this.hasTaxEnabled = hasTaxEnabled;
    }

    @Override
    public Vector<MEPReceiverAmounts> adjustAmountsAdvanced(MEPAddress mepAddress, String currency,
            Vector<MEPReceiverAmounts> receivers) {
        try {
            String countryCode = mepAddress.getCountrycode();
            String stateCode = mepAddress.getState();
            Vector<MEPReceiverAmounts> vector = new Vector<MEPReceiverAmounts>();
            // Each receiver's own MEPAmounts object is changed in place and then added to the new
            // vector, so the caller's vector and the result hold the same objects; an empty input
            // yields an empty vector.
            for (int i = 0; i < receivers.size(); i++) {
                MEPReceiverAmounts amounts = receivers.get(i);
                BigDecimal shipTax = BigDecimal.ZERO;
                BigDecimal taxValue = BigDecimal.ZERO;
                if (hasShippingEnabled) {
                    shipTax = PayPalUtils.getShipingTax(countryCode, amounts.amounts.getPaymentAmount().toString());
                }

                if (hasTaxEnabled) {
                    taxValue = PayPalUtils.getTax(countryCode, stateCode, amounts.amounts.getPaymentAmount().toString());
                }
                // Both setters run even when a flag is off, so any earlier shipping or tax value
                // on the receiver is overwritten with zero.
                amounts.amounts.setShipping(shipTax);
                amounts.amounts.setTax(taxValue);
                vector.add(amounts);
            }
            return vector;
        } catch (Exception e) {
            Log.e(TAG, "On adjustAmountsAdvanced", e);
        }
        return null;
    }

    public MEPAmounts adjustAmount(MEPAddress mepAddress, String currency, String amount, String stringTax,
            String stringShipping) {
        try {
            String countryCode = mepAddress.getCountrycode();
            String stateCode = mepAddress.getState();
            MEPAmounts amounts = new MEPAmounts();
            amounts.setPaymentAmount(amount);
            amounts.setCurrency(currency);
            BigDecimal shipTax = BigDecimal.ZERO;
            BigDecimal taxValue = BigDecimal.ZERO;
            if (hasShippingEnabled) {
                shipTax = PayPalUtils.getShipingTax(countryCode, amount);
            }

            if (hasTaxEnabled) {
                taxValue = PayPalUtils.getTax(countryCode, stateCode, amount);
            }
            amounts.setShipping(shipTax);
            amounts.setTax(taxValue);
            return amounts;
        } catch (Exception e) {
            Log.e(TAG, "On adjustAmount", e);
        }
        return null;
    }
}
