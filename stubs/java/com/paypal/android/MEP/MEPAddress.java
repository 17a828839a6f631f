// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): the buyer's address given to a PaymentAdjuster.
package com.paypal.android.MEP;

public class MEPAddress {

    private String countrycode;
    private String state;

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
