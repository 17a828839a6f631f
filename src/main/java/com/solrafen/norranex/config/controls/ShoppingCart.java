package com.solrafen.norranex.config.controls;

/**
 * The shopping cart list ("ShoppingCartControl"): the items added to the cart datasource, with an
 * optional pay button that opens the payment form.
 */
public class ShoppingCart extends AdvancedListControl {

    private boolean showPayButton;
    private String paymentFormCtrlId = "";

    public ShoppingCart(Control button) {
        super(button);
    }

    public boolean isShowPayButton() {
        return showPayButton;
    }

    public void setShowPayButton(boolean showPayButton) {
        this.showPayButton = showPayButton;
    }

    public String getPaymentFormCtrlId() {
        return paymentFormCtrlId;
    }

    public void setPaymentFormCtrlId(String paymentFormCtrlId) {
        this.paymentFormCtrlId = paymentFormCtrlId;
    }
}
