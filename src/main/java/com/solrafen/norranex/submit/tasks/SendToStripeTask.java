/*
 * Reads a submitted form's card fields into a StripeCard, validates it, and hands it to a subclass
 * that sends it to Stripe. The constructor builds the card once, and run() either records a
 * validation failure or calls the abstract sendCardToStripe. Subclasses get two protected helpers:
 * performAddCardCommand turns a new card into a Stripe token and saves it, and
 * performEditCardCommand updates a stored card by its id. Both helpers write their outcome into
 * the shared ActionResult and the task's finished flag. After a successful add, the returned card
 * id is stored on the card, so getDatasourceValues reports it under StripeId.
 */
package com.solrafen.norranex.submit.tasks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.EditCardCommand;
import com.solrafen.norranex.network.commands.SaveCardCommand;
import com.solrafen.norranex.payments.stripe.StripeCard;
import com.solrafen.norranex.payments.stripe.StripePayment;
import com.solrafen.norranex.payments.util.CreditCardValidator;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SBooleanValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class SendToStripeTask extends FormSubmitTask{

    protected Config config;
    protected SFormValue formValue;
    protected StripeCard stripeCard;
    /**
     * One result object filled by run() or by whichever perform helper runs, then passed on
     * through setActionResult.
     */
    private ActionResult acResult;

    public SendToStripeTask(Config config, FormAction formAction, SFormValue formValue) {
        super(formAction, formValue);
        // config and formValue must be assigned before makeCard runs, because it reads both;
        // putting makeCard first would dereference a null config.
        this.acResult = new ActionResult();
        this.config = config;
        this.formValue = formValue;
        this.stripeCard = makeCard();
    }

    /**
     * Collects every card field from the form by the control ids that the CardInput defines. A
     * missing value becomes an empty string, 0 or false, so later code can rely on non-null text
     * for number, CVC, name and card id.
     */
    private StripeCard makeCard() {
        Control control = config.getControlById(formValue.getControlId());
        CardInput cardInputControl;
        // A card shown inside a list add/edit form stores its CardInput as the list's input
        // control; any other control is cast to CardInput directly.
        if (control instanceof ListInputAddEditForm) {
            cardInputControl = (CardInput) ((ListInputAddEditForm)control).getListInputControl();
        } else {
            cardInputControl = (CardInput)control;
        }

        SValue valueNumber = getFormValue().getValueByControlId(cardInputControl.getCardNumberCtrlId());
        SValue valueCVC = getFormValue().getValueByControlId(cardInputControl.getCvcCtrlId());
        SValue valueExpMonth = getFormValue().getValueByControlId(cardInputControl.getExpMonthCtrlId());
        SValue valueExpYear = getFormValue().getValueByControlId(cardInputControl.getExpYearCtrlId());
        SAddressInputValue valueBillingAddress = (SAddressInputValue) getFormValue().getValueByControlId(cardInputControl.getBillingAddressCtrlId());
        SValue valueCardholderName = getFormValue().getValueByControlId(cardInputControl.getCardholderNameCtrlId());
        SBooleanValue valueRememberCard = (SBooleanValue) getFormValue().getValueByControlId(cardInputControl.getRememberCardCtrlId());
        // A non-empty StripeId from the datasource item marks an existing stored card; validation
        // and the subclass path depend on it.
        String cardId = (String) getFormValue().getDatasourceItem().getRawValues().get("StripeId");

        StripeCard stripeCard = new StripeCard();
        stripeCard.setNumber(valueNumber == null ? "" : valueNumber.getTextValue());
        try {
            stripeCard.setExpMonth(valueExpMonth == null ? 0 : Integer.valueOf(valueExpMonth.getTextValue()));
            stripeCard.setExpYear(valueExpYear == null ? 0 : Integer.valueOf(valueExpYear.getTextValue()));
        } catch (NumberFormatException e) {
            stripeCard.setExpMonth(0);
            stripeCard.setExpYear(0);
        }
        stripeCard.setCVC(valueCVC == null ? "" : valueCVC.getTextValue());

        // Address fields are set only when a non-empty billing address exists; otherwise they keep
        // whatever StripeCard starts with.
        if(valueBillingAddress != null && !valueBillingAddress.isEmpty()){
            stripeCard.setAddressLine1(valueBillingAddress.getAddress().getLine1());
            stripeCard.setAddressLine2(valueBillingAddress.getAddress().getLine2());
            stripeCard.setAddressCity(valueBillingAddress.getAddress().getCity());
            stripeCard.setAddressState(valueBillingAddress.getAddress().getState());
            stripeCard.setAddressCountry(valueBillingAddress.getAddress().getCountry());
            stripeCard.setAddressZip(valueBillingAddress.getAddress().getZip());
        }

        stripeCard.setCardholderName(valueCardholderName == null ? "" : valueCardholderName.getTextValue());
        stripeCard.setRememberCard(valueRememberCard != null && valueRememberCard.isChecked());
        stripeCard.setCardId(cardId == null ? "" : cardId);

        return stripeCard;
    }

    @Override
    public void run() {
        // An invalid card ends the task here with a failed result, and sendCardToStripe is not
        // called.
        if (!validateCreditCard()) {
            acResult.setResult("The card data that you entered is invalid");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
            setActionResult(acResult);
        } else {
            sendCardToStripe();
        }
    }

    private boolean validateCreditCard() {
        CreditCardValidator validator = new CreditCardValidator();
        // With no stored card id, the whole card is checked. For a stored card, only the expiry
        // year and month are checked.
        return stripeCard.getCardId().isEmpty() ?
                validator.validateCard(stripeCard) : validator.validateExpiryDate(stripeCard.getExpYear(), stripeCard.getExpMonth());
    }

    abstract void sendCardToStripe();

    /**
     * Sends only the card id, address, expiry and cardholder name; number and CVC are not part of
     * the edit command.
     */
    protected void performEditCardCommand(boolean useLiveMode) {
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();
        int memberId = NorranexApplication.getInstance().getUserInfo().getID();

        try {
            EditCardCommand editCardCommand = new EditCardCommand.EditCardCommandBuilder(String.valueOf(appId), String.valueOf(memberId))
                    .setStripeCardId(stripeCard.getCardId())
                    .setAddressCity(stripeCard.getAddressCity())
                    .setAddressCountry(stripeCard.getAddressCountry())
                    .setAddressLine1(stripeCard.getAddressLine1())
                    .setAddressLine2(stripeCard.getAddressLine2())
                    .setAddressState(stripeCard.getAddressState())
                    .setAddressZip(stripeCard.getAddressZip())
                    .setExpirationMonth(String.valueOf(stripeCard.getExpMonth()))
                    .setExpirationYear(String.valueOf(stripeCard.getExpYear()))
                    .setCardholderName(stripeCard.getCardholderName())
                    .setUseLiveMode(useLiveMode)
                    .build();

            // The server's error message becomes the result text only on failure; on success the
            // result text is left unset.
            SyncCallResult addCardResult = getRequestor().editCard(editCardCommand);
            boolean hasError = addCardResult.hasError();
            if (hasError) {
                acResult.setResult(addCardResult.errorMessage);
            }
            acResult.setSuccess(!hasError);
            setSuccessfullyFinished(hasError ? false : true);
        } catch (IOException e) {
            acResult.setResult("Edit card error");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }
        // Runs on both the success and the failure path, so the caller always gets a result.
        setActionResult(acResult);
    }


    protected void performAddCardCommand(boolean useLiveMode) {
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        // The token is created with the publishable key from the payment settings, so card details
        // go to Stripe and only the token id reaches the app server.
        String publicKey = config.getPaymentSettings().getPublishableKey();
        RequestOptions options = new RequestOptions.RequestOptionsBuilder().setApiKey(publicKey).build();
        StripePayment stripePayment = new StripePayment(options);

        try {
            Token token = stripePayment.createToken(stripeCard);
            SaveCardCommand saveCardCommand = new SaveCardCommand.SaveCardCommandBuilder(String.valueOf(appId), String.valueOf(userId))
                    .setStripeToken(token.getId())
                    .setUseLiveMode(useLiveMode)
                    .build();
            SyncCallResult addCardResult = getRequestor().saveCard(saveCardCommand);
            boolean hasError = addCardResult.hasError();
            if (hasError) {
                acResult.setResult(addCardResult.errorMessage);
            } else {
                // Writing the returned id back onto stripeCard lets getDatasourceValues include
                // StripeId for the newly saved card.
                String parsedCardId = parseCardId(addCardResult.validResponse);
                stripeCard.setCardId(parsedCardId);
            }
            acResult.setSuccess(!hasError);
            setSuccessfullyFinished(hasError ? false : true);
        } catch (Exception e) {
            acResult.setResult("Add card error: " + e.getMessage());
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }
        setActionResult(acResult);
    }

    /**
     * Expects a body shaped like {"cardId":{"value":"abc"}} and returns "abc". If either key is
     * missing it returns "". If cardId is not an object, getAsJsonObject throws, and the catch in
     * performAddCardCommand handles it.
     */
    private String parseCardId(String addCardResult) {
        String cardId = "";
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(addCardResult).getAsJsonObject();
        if (jsonObject != null && jsonObject.has("cardId")) {
            JsonObject cardIdJson = jsonObject.getAsJsonObject("cardId");
            if (cardIdJson.has("value")) {
                cardId = cardIdJson.get("value").getAsString();
            }
        }
        return cardId;
    }

    protected Map<String, String> getDatasourceValues() {
        CreditCardValidator cardValidator = new CreditCardValidator();
        // A number containing "*" is treated as masked, so no brand is derived and Brand is left
        // out of the map.
        String cardBrand = stripeCard.getNumber().contains("*") ? "" : cardValidator.getType(stripeCard.getNumber());

        Map<String, String> values = new HashMap<>();
        setValueIfExist(values, "Number", stripeCard.getNumber());
        // Expiry is always at least "0", so these two keys are present even when parsing failed.
        setValueIfExist(values, "ExpMonth", String.valueOf(stripeCard.getExpMonth()));
        setValueIfExist(values, "ExpYear", String.valueOf(stripeCard.getExpYear()));
        setValueIfExist(values, "AddressLine1", stripeCard.getAddressLine1());
        setValueIfExist(values, "AddressLine2", stripeCard.getAddressLine2());
        setValueIfExist(values, "AddressCity", stripeCard.getAddressCity());
        setValueIfExist(values, "AddressState", stripeCard.getAddressState());
        setValueIfExist(values, "AddressCountry", stripeCard.getAddressCountry());
        setValueIfExist(values, "AddressZip", stripeCard.getAddressZip());
        setValueIfExist(values, "CardholderName", stripeCard.getCardholderName());
        setValueIfExist(values, "StripeId", stripeCard.getCardId());
        setValueIfExist(values, "Brand", cardBrand);
        return values;
    }

    /**
     * Skips empty strings, so the returned map holds only fields that have content, for example no
     * StripeId before a card is saved.
     */
    private void setValueIfExist(Map<String, String> values, String fieldId, String fieldValue) {
        if (!fieldValue.equals("")) {
            values.put(fieldId, fieldValue);
        }
    }
}
