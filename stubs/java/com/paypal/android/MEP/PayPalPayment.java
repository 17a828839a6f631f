// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): a payment to check out.
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * A payment: its currency, the subtotal of its items and the invoice (the items, the tax and the
 * shipping). PayPalUtils fills it; the stand-in's checkout does not read it.
 */
public class PayPalPayment {

    private String currencyType;
    private BigDecimal subtotal;
    private PayPalInvoiceData invoiceData;

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public PayPalInvoiceData getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        this.invoiceData = invoiceData;
    }
}
