/*
 * Builds PaymentDetails for a single item whose id, total amount and description are read from the
 * parent of the form's current datasource item, using field ids configured on the PaymentControl.
 * getPaymentDetails creates the details from the PaymentSettings currency, symbol and live mode.
 * It attaches the shipping address only when that address is non-empty, adds the item and then
 * calculates the payment amount. Item construction is delegated to the base class's
 * getPaymentItem.
 */
package com.solrafen.norranex.payments.sources;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

public class DatasourceSourceImpl extends PaymentSourceImpl {
    private final String TAG = DatasourceSourceImpl.class.getSimpleName();
    private SFormValue formValue;
    private PaymentControl paymentControl;

    public DatasourceSourceImpl(PaymentSettings paymentSettings, SFormValue formValue, PaymentControl paymentControl) {
        super(paymentSettings);
        this.formValue = formValue;
        this.paymentControl = paymentControl;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        PaymentDetails details = new PaymentDetails(paymentSettings.getCurrency(),
                paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());
        if (!shippingAddress.isEmpty()) {
            details.setShippingAddress(shippingAddress);
        }
        PaymentItem paymentItem = makePaymentItem(formValue.getDatasourceItem().getParentItem());
        details.addPaymentItem(paymentItem);
        // Called only once the item has been added to the details.
        details.calculatePaymentAmount();
        return details;
    }

    /**
     * A field missing from the item gives an empty string. An empty amount then fails to parse in
     * getPaymentItem and the price becomes zero, while the quantity here is always one.
     */
    private PaymentItem makePaymentItem(DatasourceItem dsItem) {
        SValue valueId = DataSourceUtils.getValueFromDSByFiledId(dsItem, paymentControl.getItemIdField());
        SValue valueAmount = DataSourceUtils.getValueFromDSByFiledId(dsItem, paymentControl.getTotalAmountField());
        SValue valueDescr = DataSourceUtils.getValueFromDSByFiledId(dsItem, paymentControl.getDescriptionField());
        String itemId = valueId != null ? valueId.getTextValue() : "";
        String itemAmount = valueAmount != null ? valueAmount.getTextValue() : "";
        String itemDescription = valueDescr != null ? valueDescr.getTextValue() : "";
        String quantity = "1";
        PaymentItem paymentItem = getPaymentItem(itemId, itemAmount, quantity);
        paymentItem.setDescription(itemDescription);
        return paymentItem;
    }
}
