/*
 * Wraps a PayPal checkout button and starts a single-item payment when it is tapped. The
 * constructor adds the button only when the control does not allow editing the amount and the
 * application supplies a PayPal instance; otherwise it only logs an error and the layout stays
 * empty. A click builds a PayPalPayment from the control's item name, id and price. It then starts
 * the checkout activity under a request code registered with ActivityResultBus for this control
 * id, and onActivityResult later shows a toast when a result for that control arrives. getValue
 * returns null and setValue ignores its argument.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.PayPalButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.payments.paypal.PayPalUtils;
import com.solrafen.norranex.payments.paypal.ResultDelegate;
import com.solrafen.norranex.payments.paypal.UserPaymentAjuster;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.math.BigDecimal;

public class SPayPalView extends RelativeLayout implements  View.OnClickListener, SView, WaitActivityResult {
    private static final String TAG = SPayPalView.class.getSimpleName();
    private String controlId;
    private NorranexFrame frame;
    /**
     * mPayPal is assigned only on the constructor path where amount editing is off, so it stays
     * null otherwise.
     */
    private PayPal mPayPal;

    private CheckoutButton launchSimplePayment;
    private PayPalButton payPalButton;

    public SPayPalView(Context context, PayPalButton payPalButton) {
        super(context);
        this.payPalButton = payPalButton;
        this.controlId = payPalButton.getControlId();
        this.frame = payPalButton.getFrame();

        if (!payPalButton.isEditAmount()) {
            mPayPal = NorranexApplication.getInstance().getPayPal(false);
            if (mPayPal == null) {
                Log.e(TAG, "Connection error to PayPal");
            } else {
                launchSimplePayment = PayPal.getInstance().getCheckoutButton(context, 1, 0);
                int witdh = (int) frame.getWidth();
                int heightDetlaForIos = 22;
                // A fixed 22 units, scaled by the config scale, is taken off the frame height; a
                // frame 100 high at scale 2 gives 100 - 22 * 2 = 56, and the width is the frame
                // width truncated to int.
                int height = (int) (frame.getHeight() - heightDetlaForIos * NorranexApplication.getConfig().getScale());
                launchSimplePayment.setLayoutParams(new RelativeLayout.LayoutParams(witdh, height));
                launchSimplePayment.setOnClickListener(this);
                addView(launchSimplePayment);
            }
        } else {
            Log.e(TAG, "PayPal User can edit amount is unsupported");
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (launchSimplePayment != null) {
                // The checkout button is refreshed on every click, before the payment is built.
                launchSimplePayment.updateButton();
            }

            // Building the payment can switch on shipping options on the shared PayPal instance,
            // so it has to come before checkout is called.
            PayPalPayment payment = getPayment(payPalButton, mPayPal);

            UserPaymentAjuster userPaymentAjuster = new UserPaymentAjuster(payPalButton.isEnableShipping(), payPalButton.isEnableTax());
            Intent checkoutIntent = mPayPal.checkout(payment,
                    v.getContext(),
                    userPaymentAjuster,
                    new ResultDelegate(payPalButton.getItemId()));

            // The SBundle carries this view's control id, which is how onActivityResult later
            // recognises the result as its own.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
            ((Activity)v.getContext()).startActivityForResult(checkoutIntent, requestCode);
        } catch (Exception exc) {
            Log.e(TAG, "On paypal button", exc);
        }
    }

    private PayPalPayment getPayment(PayPalButton button, PayPal mPayPal) {
        PayPalInvoiceItem item = new PayPalInvoiceItem();
        item.setName(button.getItemName());
        item.setID(button.getItemId());
        // The price string is parsed by BigDecimal, so a non-numeric price throws, and onClick's
        // catch logs it; total and unit price are equal because the quantity is fixed at 1.
        item.setTotalPrice(new BigDecimal(button.getItemPrice()));
        item.setQuantity(1);
        item.setUnitPrice(new BigDecimal(button.getItemPrice()));

        // Shipping or tax alone turns on both shipping and dynamic amount calculation; this method
        // only ever sets these flags to true.
        if (button.isEnableShipping() || button.isEnableTax()){
            mPayPal.setShippingEnabled(true);
            mPayPal.setDynamicAmountCalculationEnabled(true);
        }

        return PayPalUtils.getPayment(mPayPal, button.isEnableShipping(), button.isEnableTax(), item);
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue sValue) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
       // Do nothing
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    // the checkout's result, told as the old shopping cart tells it
    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Results for other control ids are ignored, and the method returns false in every case,
        // matched or not.
        if (controlId.equals(bundle.getControlId())) {
            // RESULT_OK maps to the localized success message, RESULT_CANCELED to the cancelled
            // title, and any other code to the literal "Unknown error".
            String message = bundle.getResultCode() == Activity.RESULT_OK ? Utils.getLocalString("paypalOrderSuccessMessage")
                    : bundle.getResultCode() == Activity.RESULT_CANCELED ? Utils.getLocalString("paypalOrderCancelledTitle")
                    : "Unknown error";
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
