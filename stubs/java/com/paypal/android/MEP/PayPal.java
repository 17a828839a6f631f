// Stand-in for PayPal's Mobile Express Checkout library (com.paypal.android.MEP, not served): no network; a checkout never succeeds.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * The library's entry point. initWithAppID makes the instance that getInstance returns. A checkout
 * opens PayPalActivity, which answers "cancelled": there is no PayPal service here.
 */
public final class PayPal {

    private static PayPal instance;

    private final String appId;
    private final int server;
    private String language;
    private boolean shippingEnabled;
    private boolean dynamicAmountCalculationEnabled;
    private PayPalResultDelegate resultDelegate;

    private PayPal(String appId, int server) {
        this.appId = appId;
        this.server = server;
    }

    /**
     * @param server 0 for the sandbox, 1 for the live service
     */
    public static synchronized PayPal initWithAppID(Context context, String appId, int server) {
        instance = new PayPal(appId, server);
        return instance;
    }

    public static synchronized PayPal getInstance() {
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public int getServer() {
        return server;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public boolean getShippingEnabled() {
        return shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        this.dynamicAmountCalculationEnabled = enabled;
    }

    public boolean getDynamicAmountCalculationEnabled() {
        return dynamicAmountCalculationEnabled;
    }

    /**
     * @param textType 0 for "Pay", 1 for "Donate"
     */
    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        return new CheckoutButton(context, textType);
    }

    /**
     * The intent to start for result: PayPalActivity, which tells the delegate how the payment went.
     */
    public Intent checkout(PayPalPayment payment, Context context, PaymentAdjuster adjuster,
                           PayPalResultDelegate resultDelegate) {
        this.resultDelegate = resultDelegate;
        return new Intent(context, PayPalActivity.class);
    }

    /**
     * The delegate of the last checkout, handed over once.
     */
    synchronized PayPalResultDelegate takeResultDelegate() {
        PayPalResultDelegate delegate = resultDelegate;
        resultDelegate = null;
        return delegate;
    }
}
