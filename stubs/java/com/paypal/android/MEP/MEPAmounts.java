// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): the amounts of a payment.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class MEPAmounts {

    private BigDecimal paymentAmount;
    private String currency;
    private BigDecimal shipping;
    private BigDecimal tax;

    public BigDecimal getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = new BigDecimal(paymentAmount);
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getShipping() {
        return shipping;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }
}
