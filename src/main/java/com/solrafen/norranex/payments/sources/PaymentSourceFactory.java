/*
 * Chooses the PaymentSourceImpl subclass from the PaymentControl's source type string: a shopping
 * cart source for the given user, the current datasource item, or form input fields. Any
 * unrecognised type is handled like "inputFields" and gets the static form-field source.
 */
package com.solrafen.norranex.payments.sources;

import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.values.SFormValue;

public class PaymentSourceFactory {

    public static PaymentSourceImpl getChoiceSourceImpl(PaymentSettings settings, PaymentControl target, SFormValue formValue, int userid) {
        PaymentSourceImpl result;
        switch (target.getPaymentSourceType()) {
            case "shoppingCart":
                result = new ShoppingCartSourceImpl(settings, -2, userid);
                break;
            case "currentDataSource":
                result = new DatasourceSourceImpl(settings, formValue, target);
                break;
            case "inputFields":
            default:
                result = new StaticSourceImpl(settings, formValue, target);
                break;
        }
        return result;
    }

}
