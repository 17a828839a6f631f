/*
 * Charges a card through Stripe for a payment form and, after a successful charge, may empty the
 * user's shopping cart. When connected, run calls sendToPayment, which checks that payment
 * settings exist, that the form is a PaymentControl and that the gateway is "Stripe". It then
 * takes the shipping address from the form's address input and builds a StripeCard with makeCard.
 * The payment source from PaymentSourceFactory supplies the payment details, and the service from
 * StripeChargeServiceFactory charges them. Failures become a PaymentActionResult with success
 * false rather than being thrown, and run stores a failed result even when offline.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.HasPaymentField;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.payments.ChargeService;
import com.solrafen.norranex.payments.PaymentConfirmation;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.sources.PaymentSourceFactory;
import com.solrafen.norranex.payments.sources.PaymentSourceImpl;
import com.solrafen.norranex.payments.stripe.StripeCard;
import com.solrafen.norranex.payments.stripe.StripeChargeServiceFactory;
import com.solrafen.norranex.submit.actionResult.PaymentActionResult;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SendToPaymentTask extends FormSubmitTask {

    public static final String TAG = SendToPaymentTask.class.getSimpleName();
    /**
     * Used for payment settings and control lookups. sendToPayment and clearShoppingCart also read
     * NorranexApplication.getConfig(), which is not necessarily this object.
     */
    private Config config;

    public SendToPaymentTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        PaymentActionResult actionResult;
        if (Utils.isConnected()) {
            actionResult = sendToPayment();
            setSuccessfullyFinished(actionResult.isSuccess());
            if (actionResult.isSuccess()) {
                // Looked up again by the form's control id; reaching success means sendToPayment
                // already found it to be a PaymentControl.
                PaymentControl payment = (PaymentControl) config.getControlById(getFormValue().getControlId());
                // Only a payment whose source type is exactly "shoppingCart" triggers removal of
                // the cart rows.
                if (payment != null && payment.getPaymentSourceType().equals("shoppingCart")) {
                    clearShoppingCart();
                }
                // Saved user cards are cleared after a successful payment whatever the source
                // type.
                payment.clearUserCards();
            }
        } else {
            // Offline, a failed result with no message is stored, so this task always leaves an
            // action result behind.
            setSuccessfullyFinished(false);
            actionResult = new PaymentActionResult();
            actionResult.setSuccess(false);
        }
        setActionResult(actionResult);
    }

    private void clearShoppingCart() {
        // -2 is the id of the built-in shopping cart data source
        DataSource ds = NorranexApplication.getConfig().getDataSourceById(-2);
        // Without that data source in the current Config the cart is left untouched.
        if (ds == null) {
            return;
        }
        RemoveDataQuery q = new RemoveDataQuery();
        q.setDataSourceId(ds.getId());

        List<WhereItem> whereItems = new ArrayList<>();
        DataField userIdField = ds.getFieldById("norranex_userid");
        // Removes only rows whose norranex_userid field equals the current user's id, passed to
        // the query as a string.
        WhereItem item = new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()), "AND");
        whereItems.add(item);
        q.setWhereItems(whereItems);
        // The outcome of the removal is not checked here, so it does not affect the payment's
        // success flag.
        DataSourceManager.getInstance().remove(q, null);
    }

    private PaymentActionResult sendToPayment() {
        PaymentActionResult result = new PaymentActionResult();
        PaymentSettings paymentSettings = config.getPaymentSettings();
        // Checks run in a fixed order: missing settings, then a non-payment control, then an
        // unsupported gateway. The first failing check sets the message.
        if (paymentSettings == null) {
            result.setSuccess(false);
            result.setResult("Payments are not configured for the application");
        } else {
            Control paymentControl = NorranexApplication.getConfig().getControlById(getFormValue().getControlId());
            if (!(paymentControl instanceof PaymentControl)) {
                result.setSuccess(false);
                result.setResult("Internal error");
            } else if (!"Stripe".equals(paymentSettings.getGateway())) {
                // A blank or null gateway is shown as EMPTY_GATEWAY; for example, a gateway of " "
                // gives "Payments via EMPTY_GATEWAY are not supported".
                String gatewayName = StringUtils.isBlank(paymentSettings.getGateway()) ? "EMPTY_GATEWAY" :
                        paymentSettings.getGateway();
                result.setSuccess(false);
                result.setResult("Payments via " + gatewayName + " are not supported");
            } else {
                // Starts as an empty Address and is replaced only by non-null addresses, so
                // getPaymentDetails never receives null. When several address inputs hold
                // addresses, the last one iterated wins.
                SAddressInputValue.Address shipping = new SAddressInputValue.Address();
                for (SValue value : getFormValue().getValues()) {
                    Control control = config.getControlById(value.getControlId());
                    if (control instanceof AddressInput) {
                        if (((SAddressInputValue) value).getAddress() != null) {
                            shipping = ((SAddressInputValue) value).getAddress();
                        }
                    }
                }

                StripeCard card = makeCard(getFormValue());
                PaymentControl paymentForm = (PaymentControl) paymentControl;
                int userId = NorranexApplication.getInstance().getUserInfo().getID();
                PaymentSourceImpl source = PaymentSourceFactory.getChoiceSourceImpl(paymentSettings,
                        paymentForm, getFormValue(), userId);

                PaymentDetails paymentDetails;
                try {
                    // IO errors and missing or invalid payment information end the method with the
                    // exception message as the result, before any charge is attempted.
                    paymentDetails = source.getPaymentDetails(shipping);
                } catch (IOException | PaymentDetails.InsufficientPaymentInfoException |
                        PaymentDetails.WrongAddressException e) {
                    result.setSuccess(false);
                    result.setResult(e.getMessage());
                    return result;
                }

                // The service is built from the publishable key, the card from makeCard, and this
                // task's requestor.
                StripeChargeServiceFactory serviceFactory = new StripeChargeServiceFactory(paymentSettings
                        .getPublishableKey(), card, getRequestor());
                ChargeService service = serviceFactory.getChargeService();
                try {
                    PaymentConfirmation confirm = service.charge(paymentDetails);
                    // A declined or failed charge reported by the confirmation carries its own
                    // error message into the result.
                    if (confirm.isSuccess()) {
                        result.setSuccess(true);
                    } else {
                        result.setSuccess(false);
                        result.setResult(confirm.getErrorMessage());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendToPayment", e);
                    result.setSuccess(false);
                    result.setResult("Payment error");
                }
            }
        }
        return result;
    }

    /**
     * Uses the first non-empty card input value if one exists. Only when there is none does it
     * assemble the card from form values whose controls declare a payment field type.
     */
    private StripeCard makeCard(SFormValue formValue) {
        Collection<SValue> values = formValue.getValues();

        Iterable<SValue> cards = FluentIterable.from(values).filter(new Predicate<SValue>() {
            @Override
            public boolean apply(SValue input) {
                return input instanceof SCardInputValue && !input.isEmpty();
            }
        });

        StripeCard stripeCard;
        if (!Iterables.isEmpty(cards)) {
            SCardInputValue cardInput = (SCardInputValue) Iterables.get(cards, 0);
            SCardInputValue.CreditCard card = cardInput.getCreditCard();
            stripeCard = new StripeCard(card);
        } else {
            stripeCard = new StripeCard();
            boolean isFillBasicFields = true;
            for (SValue value : values) {
                Control control = config.getControlById(value.getControlId());
                if (control instanceof HasPaymentField) {
                    String type = ((HasPaymentField) control).getPaymentFieldType();
                    // Values typed "_dontuse_" are skipped. When two values share a type, the
                    // later one overwrites the earlier on the card.
                    if (!"_dontuse_".equals(type) && isFillBasicFields) {
                        addFieldToCard(stripeCard, type, value.getTextValue());
                    }
                }
            }
        }
        return stripeCard;
    }

    private void addFieldToCard(StripeCard card, String type, String value) {
        // Types other than the four listed are ignored and leave that card field unset.
        switch (type) {
            case "cardNumber":
                card.setNumber(value);
                break;
            case "expirationMonth":
                card.setExpMonth(value);
                break;
            case "expirationYear":
                card.setExpYear(value);
                break;
            case "code":
                card.setCVC(value);
                break;
        }
    }
}
