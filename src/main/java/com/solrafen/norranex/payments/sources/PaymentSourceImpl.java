/*
 * Base for payment sources, each turning its own data into PaymentDetails for a shipping address;
 * it holds the shared PaymentSettings and a helper that builds a PaymentItem from text.
 */
package com.solrafen.norranex.payments.sources;

import android.util.Log;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;

public abstract class PaymentSourceImpl {

    PaymentSettings paymentSettings;
    private final String TAG = PaymentSourceImpl.class.getSimpleName();

    public abstract PaymentDetails getPaymentDetails(SAddressInputValue.Address address)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException,
            PaymentDetails.WrongAddressException;

    public PaymentSourceImpl(PaymentSettings settings){
        paymentSettings = settings;
    }

    /**
     * Parsing failures are logged and fall back to defaults rather than thrown: quantity "1" gives
     * 1 but "x" gives 0, and amount "9.99" gives 9.99 while "" gives a zero price.
     */
    protected PaymentItem getPaymentItem(String item, String amount, String quantity){
        int quantityInt = 0;
        try {
            quantityInt = Integer.valueOf(quantity);
        }
        catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        BigDecimal priceBigDecimal = BigDecimal.ZERO;
        try {
            priceBigDecimal = new BigDecimal(amount);
        }
        catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        return new PaymentItem(item, priceBigDecimal).setQuantity(quantityInt);
    }
}
