package com.solrafen.norranex.payments.paypal;

import android.location.Address;
import android.util.Log;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.values.SAddressInputValue;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * The PayPal payments of the PayPal button and of the old shopping cart: the payment of the items,
 * and the tax and the shipping of an amount, which the server works out for the buyer's country and
 * state (as for every payment: PaymentDetails).
 */
public final class PayPalUtils {

    private static final String TAG = PayPalUtils.class.getSimpleName();

    /**
     * The carts show their prices in dollars.
     */
    private static final String CURRENCY = "USD";

    private PayPalUtils() {
    }

    /**
     * The payment of the items. When shipping or tax is on and PayPal does not ask for them once it
     * knows the buyer's address (dynamic amount calculation), they are taken for the current address.
     */
    public static PayPalPayment getPayment(PayPal payPal, boolean enableShipping, boolean enableTax,
                                           PayPalInvoiceItem... items) {
        PayPalInvoiceData invoice = new PayPalInvoiceData();
        BigDecimal subtotal = BigDecimal.ZERO;
        for (PayPalInvoiceItem item : items) {
            invoice.add(item);
            subtotal = subtotal.add(item.getTotalPrice());
        }
        invoice.setShipping(BigDecimal.ZERO);
        invoice.setTax(BigDecimal.ZERO);
        if ((enableShipping || enableTax) && !payPal.getDynamicAmountCalculationEnabled()) {
            double[] shippingTax = getShippingTaxArray(subtotal.toPlainString());
            if (shippingTax != null) {
                if (enableShipping) {
                    invoice.setShipping(BigDecimal.valueOf(shippingTax[0]));
                }
                if (enableTax) {
                    invoice.setTax(BigDecimal.valueOf(shippingTax[1]));
                }
            }
        }

        PayPalPayment payment = new PayPalPayment();
        payment.setCurrencyType(CURRENCY);
        payment.setSubtotal(subtotal);
        payment.setInvoiceData(invoice);
        return payment;
    }

    /**
     * @return the shipping and the tax of the amount for the current address, or null when the server
     * cannot tell them
     */
    public static double[] getShippingTaxArray(String amount) {
        try {
            String countryCode = null;
            String stateCode = null;
            Address address = PreferenceManager.getAppPrefs().getCurrentAddress();
            if (address != null) {
                countryCode = address.getCountryCode();
                stateCode = address.getAdminArea();
            }
            PaymentDetails details = calculate(countryCode, stateCode, amount);
            return new double[]{details.getShippingAmount().doubleValue(), details.getTaxAmount().doubleValue()};
        } catch (Exception e) {
            Log.e(TAG, "On shipping and tax of " + amount, e);
            return null;
        }
    }

    public static BigDecimal getShipingTax(String countryCode, String amount) throws Exception {
        return calculate(countryCode, null, amount).getShippingAmount();
    }

    public static BigDecimal getTax(String countryCode, String stateCode, String amount) throws Exception {
        return calculate(countryCode, stateCode, amount).getTaxAmount();
    }

    /**
     * Asks the server for the tax and the shipping of the amount (PaymentDetails.calculatePaymentAmount).
     */
    private static PaymentDetails calculate(String countryCode, String stateCode, String amount) throws Exception {
        PaymentDetails details = new PaymentDetails(CURRENCY, "$", false);
        details.addPaymentItem(new PaymentItem("paypal", new BigDecimal(amount)));
        if (StringUtils.isNotBlank(countryCode)) {
            details.setShippingAddress(new SAddressInputValue.Address().setCountry(countryCode).setState(stateCode));
        }
        details.calculatePaymentAmount();
        return details;
    }
}
