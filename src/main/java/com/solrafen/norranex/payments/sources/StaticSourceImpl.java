/*
 * Builds PaymentDetails for one item whose id, total amount and description come from values
 * entered in the form. getPaymentDetails flattens the form's nested values and picks the three
 * fields by the control ids configured on the PaymentControl. It hands them to the base
 * getPaymentItem with a quantity of one. As in the datasource source, the shipping address is
 * attached only when non-empty, and the payment amount is calculated after the item is added.
 */
package com.solrafen.norranex.payments.sources;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StaticSourceImpl extends PaymentSourceImpl {

    private final String TAG = StaticSourceImpl.class.getSimpleName();
    private SFormValue formValue;
    private PaymentControl paymentControl;

    public StaticSourceImpl(PaymentSettings paymentSettings, SFormValue formValue, PaymentControl paymentControl) {
        super(paymentSettings);
        this.formValue = formValue;
        this.paymentControl = paymentControl;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {

        PaymentDetails details = new PaymentDetails(paymentSettings.getCurrency(),
                paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());
        if (!shippingAddress.isEmpty()) {
            details.setShippingAddress(shippingAddress);
        }
        List<SValue> childValues = formValue.getValues();
        ArrayList<SValue> allValues = getAllValues(childValues);
        PaymentItem paymentItem = makePaymentItem(allValues);
        details.addPaymentItem(paymentItem);
        details.calculatePaymentAmount();
        return details;
    }

    /**
     * Recurses into nested SFormValue entries and keeps only their leaf values, in order; the
     * nested form values themselves are not included in the result.
     */
    private ArrayList<SValue> getAllValues(List<SValue> childValues) {
        ArrayList<SValue> all = new ArrayList<SValue>();
        for (SValue value : childValues) {
            if (value instanceof SFormValue) {
                SFormValue form = (SFormValue) value;
                all.addAll(getAllValues(form.getValues()));
            } else {
                all.add(value);
            }
        }
        return all;
    }

    /**
     * Unmatched fields keep their defaults, so a form without an amount field yields a price of
     * zero. With itemIdField "a" and totalAmountField "b", values a="SKU1" and b="9.99" give item
     * SKU1 at 9.99, quantity 1, empty description.
     */
    protected PaymentItem makePaymentItem(List<SValue> allValues) {
        String itemId = "";
        String itemAmount = String.valueOf(0);
        String itemDescription = "";
        String quantity = String.valueOf(1);

        for(SValue sValue : allValues){
            if(sValue != null){
                String currentControlId = sValue.getControlId();
                // The else-if chain means a control id configured for several roles fills only the
                // first matching role, and a control id that appears more than once lets its last
                // value win.
                if(paymentControl.getItemIdField().equals(currentControlId)){
                    itemId = sValue.getTextValue();
                }
                else if(paymentControl.getTotalAmountField().equals(currentControlId)){
                    itemAmount = sValue.getTextValue();
                }
                else if(paymentControl.getDescriptionField().equals(currentControlId)){
                    itemDescription = sValue.getTextValue();
                }
            }
        }
        PaymentItem paymentItem = super.getPaymentItem(itemId, itemAmount, quantity);
        paymentItem.setDescription(itemDescription);
        return paymentItem;
    }
}
