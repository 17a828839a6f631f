// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): the invoice of a payment.
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The items of a payment with its tax and shipping.
 */
public class PayPalInvoiceData {

    private final ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<>();
    private BigDecimal tax;
    private BigDecimal shipping;

    public void add(PayPalInvoiceItem item) {
        invoiceItems.add(item);
    }

    public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getShipping() {
        return shipping;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }
}
