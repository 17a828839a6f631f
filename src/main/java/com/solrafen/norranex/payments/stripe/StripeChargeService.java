/*
 * Charges a payment in two stages: first it makes the card usable by the server, then it asks the
 * app's own server to take the charge. charge reads the app and user ids from the
 * NorranexApplication singleton, flattens the PaymentDetails into strings with the private
 * helpers, and fills a MakePaymentCommand builder. It adds either a fresh Stripe token or the
 * card's saved id, sends the command synchronously through the requestor, and wraps the outcome in
 * a PaymentConfirmation. The card and requestor are fixed at construction.
 */
package com.solrafen.norranex.payments.stripe;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.MakePaymentCommand;
import com.solrafen.norranex.payments.ChargeService;
import com.solrafen.norranex.payments.PaymentConfirmation;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import java.math.BigDecimal;
import java.util.List;

/**
 * Service for charging payments
 * - gets stripe token based on the card details
 * - sends stripe token to Norranex server to make a charge
 */
public class StripeChargeService implements ChargeService<PaymentConfirmation> {
    private StripePayment stripePaymet;
    private NewNorranexRequestor requestor;
    private StripeCard stripeCard;

    public StripeChargeService(RequestOptions requestOptions, StripeCard stripeCard, NewNorranexRequestor requestor) {
        this.stripePaymet = new StripePayment(requestOptions);
        this.requestor = requestor;
        this.stripeCard = stripeCard;
    }

    @Override
    public PaymentConfirmation charge(PaymentDetails paymentDetails) throws Exception {
        // These ids come from process-wide application state, so the app module and user info must
        // be set before charge runs.
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        String itemId = getItemId(paymentDetails);
        String description = getDescription(paymentDetails);
        BigDecimal total = paymentDetails.getTotal();
        String subtotal = getSubtotal(paymentDetails);
        String tax = getTax(paymentDetails);
        String shipping = getShipping(paymentDetails);
        String shippingAddress = getShippingAddress(paymentDetails);

        final MakePaymentCommand.MakePaymentCommandBuilder makePaymentCommandBuilder = new MakePaymentCommand.MakePaymentCommandBuilder(
                String.valueOf(appId),
                String.valueOf(userId))
                .setCurrency(paymentDetails.getCurrencyCode())
                .setUseLiveMode(paymentDetails.isUseLiveMode())
                .setItemId(itemId)
                .setDescription(description)
                .setTotalAmount(total)
                .setSubtotal(subtotal)
                .setTax(tax)
                .setShipping(shipping)
                .setShippingAddress(shippingAddress);

        // Assumes cardId is non-null. An empty string selects the token path, so exactly one of
        // stripe token or card id is put on the command.
        String cardId = stripeCard.getCardId();
        if (cardId.isEmpty()) {
            // when there is no saved credit card
            final Token token = stripePaymet.createToken(stripeCard);
            makePaymentCommandBuilder.setStripeToken(token.getId());
        } else {
            makePaymentCommandBuilder.setStripeCardId(cardId);
        }

        final MakePaymentCommand makePaymentCommand = makePaymentCommandBuilder.build();
        SyncCallResult result = requestor.makePayment(makePaymentCommand);

        // Success means only that the sync result has no error. Only a failed call gets its error
        // message copied in. An exception from token creation leaves charge before any command is
        // sent.
        PaymentConfirmation confirmation = new PaymentConfirmation(!result.hasError());
        if (result.hasError()) {
            confirmation.setErrorMessage(result.errorMessage);
        }
        return confirmation;
    }

    /**
     * Joins one entry per item with "; ". For example, items A (2 at 3.5) and B (1 at 10) with
     * symbol "$" give "A (2 item(s) - $3.50); B (1 item(s) - $10.00)". The prefix comes from
     * getCurrencySymbol, not from the code passed to setCurrency. An empty item list gives "".
     */
    private String getDescription(final PaymentDetails paymentDetails) {
        String paymentDescription = "";
        String currencyCode = paymentDetails.getCurrencySymbol();
        List<PaymentItem> paymentItems = paymentDetails.getPaymentItems();
        for (PaymentItem paymentItem : paymentItems) {
            if (paymentDescription.isEmpty()) {
                paymentDescription = getMultipleItemDescription(currencyCode, paymentItem);
            } else {
                paymentDescription = paymentDescription + "; " + getMultipleItemDescription(currencyCode, paymentItem);
            }
        }
        return paymentDescription;
    }

    private String getMultipleItemDescription(String currencyCode, PaymentItem paymentItem) {
        return paymentItem.getId() + " (" + paymentItem.getQuantity() + " item(s) - " +
                currencyCode + bigDecimalToString(paymentItem.getPrice()) + ")";
    }

    /**
     * Joins item ids with ", ", so ids A and B give "A, B". While the result is still empty, an id
     * replaces it, so an empty first id lets the next one start the list with no separator.
     */
    private String getItemId(final PaymentDetails paymentDetails) {
        String paymentItemId = "";
        List<PaymentItem> paymentItems = paymentDetails.getPaymentItems();
        for (PaymentItem paymentItem : paymentItems) {
            if (paymentItemId.isEmpty()) {
                paymentItemId = paymentItem.getId();
            } else {
                paymentItemId = paymentItemId + ", " + paymentItem.getId();
            }
        }
        return paymentItemId;
    }

    /**
     * A subtotal string is sent only when shipping or tax is non-zero; with both at zero this
     * field stays empty. The tax and shipping strings below likewise stay empty when their own
     * amount is zero.
     */
    private String getSubtotal(final PaymentDetails paymentDetails) {
        String subtotal = "";
        if (!paymentDetails.getShippingAmount().equals(BigDecimal.ZERO) ||
                !paymentDetails.getTaxAmount().equals(BigDecimal.ZERO)) {
            subtotal = paymentDetails.getCurrencySymbol() +
                    bigDecimalToString(paymentDetails.getSubtotal());
        }
        return subtotal;
    }

    private String getTax(final PaymentDetails paymentDetails) {
        String tax = "";
        if (!paymentDetails.getTaxAmount().equals(BigDecimal.ZERO)) {
            tax = paymentDetails.getCurrencySymbol() +
                    bigDecimalToString(paymentDetails.getTaxAmount());
        }
        return tax;
    }

    private String getShipping(final PaymentDetails paymentDetails) {
        String shipping = "";
        if (!paymentDetails.getShippingAmount().equals(BigDecimal.ZERO)) {
            shipping = paymentDetails.getCurrencySymbol() +
                    bigDecimalToString(paymentDetails.getShippingAmount());
        }
        return shipping;
    }

    private String getShippingAddress(final PaymentDetails paymentDetails) {
        String shippingAddress = "";
        if (paymentDetails.getShippingAddress() != null && !paymentDetails.getShippingAddress().isEmpty()) {
            shippingAddress = paymentDetails.getShippingAddress().composeAddressString();
        }
        return shippingAddress;
    }

    /**
     * Rounds to two places, half-up, before printing, so 2.005 gives "2.01", 3.5 gives "3.50" and
     * -2.005 gives "-2.01". toPlainString keeps exponent notation out of the text.
     */
    public String bigDecimalToString(BigDecimal bigDecimal) {
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
