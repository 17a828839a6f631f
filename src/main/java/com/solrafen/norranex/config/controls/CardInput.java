/*
 * Configures a group of card-payment inputs. After the base list parsing, it reads from the JSON
 * which child control id fills each card role (number, expiry month and year, security code,
 * cardholder name, remember-card). setControlsDatasourceFields then walks the child controls and
 * binds each matched one to a fixed data field and, for three of them, a shared enabling formula.
 * The billing address id is not read from JSON; it is taken from an AddressInput child during that
 * walk. The setters return this so calls can be chained.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;

public class CardInput extends AbstractListInput implements HasPaymentField {

    /**
     * Filled from the JSON keys "placeHolder" and "title".
     */
    private String placeholder = "";
    private String header = "";

    /**
     * Role ids default to "" so a role whose key is absent matches only a child whose own control
     * id is also "".
     */
    private String cardNumberCtrlId = "";
    private String expMonthCtrlId = "";
    private String expYearCtrlId = "";
    private String cvcCtrlId = "";
    private String cardholderNameCtrlId = "";
    private String rememberCardCtrlId = "";
    private String billingAddressCtrlId = "";

    public CardInput(Control button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config, Gson configGson) {
        // Base parsing runs first; the role ids are read next, and the binding step runs last so
        // it compares children against the ids just parsed.
        super.parseFromJson(json, config, configGson);

        if(json.has("placeHolder")) {
            setPlaceholder(json.get("placeHolder").getAsString());
        }

        if(json.has("title")) {
            setHeader(json.get("title").getAsString());
        }

        if (json.has("cardNumberCtrlId")) {
            setCardNumberCtrlId(json.get("cardNumberCtrlId").getAsString());
        }

        if (json.has("expirationMonthCtrlId")) {
            setExpMonthCtrlId(json.get("expirationMonthCtrlId").getAsString());
        }

        if (json.has("expirationYearCtrlId")) {
            setExpYearCtrlId(json.get("expirationYearCtrlId").getAsString());
        }

        // The JSON key "codeCtrlId" fills the cvc role.
        if (json.has("codeCtrlId")) {
            setCvcCtrlId(json.get("codeCtrlId").getAsString());
        }

        if (json.has("cardholderNameCtrlId")) {
            setCardholderNameCtrlId(json.get("cardholderNameCtrlId").getAsString());
        }

        if (json.has("rememberCardCtrlId")) {
            setRememberCardCtrlId(json.get("rememberCardCtrlId").getAsString());
        }

        // Must come after every role id is set; run earlier, it would match children against the
        // empty defaults.
        setControlsDatasourceFields();
    }

    private void setControlsDatasourceFields() {
        // One Formula instance is shared by the card number, security code and remember-card
        // controls.
        Formula enablingFormula = new Formula("IS_EMPTY(<current.StripeId>)", false);
        for (Control control : getControls()) {
            String controlId = control.getControlId();
            // Branches are tried in order and the first match wins, so if two role ids are equal
            // only the earlier role is bound. Matched controls are cast to TextInput (BooleanInput
            // for remember-card), so a child of another type under that id throws
            // ClassCastException. Expiry month, expiry year and cardholder name get a field but no
            // formula.
            if (controlId.equals(getCardNumberCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("Number"));
                ((TextInput) control).setEnablingFormula(enablingFormula);
            } else if (controlId.equals(getExpMonthCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("ExpMonth"));
            } else if (controlId.equals(getExpYearCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("ExpYear"));
            } else if (controlId.equals(getCvcCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("CvcCode"));
                ((TextInput) control).setEnablingFormula(enablingFormula);
            } else if (controlId.equals(getCardholderNameCtrlId())) {
                ((TextInput) control).setFieldId(FieldId.fromString("CardholderName"));
            } else if (controlId.equals(getRememberCardCtrlId())) {
                ((BooleanInput) control).setEnablingFormula(enablingFormula);
            } else if (control instanceof AddressInput) {
                ((AddressInput) control).setFieldId(FieldId.fromString("AddressLine1"));
                setBillingAddressCtrlId(control.getControlId());
            }
        }
    }

    @Override
    protected String getFormViewKey() {
        return "detailTemplateView";
    }

    /**
     * A fixed value required by HasPaymentField.
     */
    @Override
    public String getPaymentFieldType() {
        return "cardNumber";
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public CardInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getHeader() {
        return header;
    }

    public CardInput setHeader(String header) {
        this.header = header;
        return this;
    }

    public String getCardNumberCtrlId() {
        return cardNumberCtrlId;
    }

    public CardInput setCardNumberCtrlId(String cardNumberCtrlId) {
        this.cardNumberCtrlId = cardNumberCtrlId;
        return this;
    }

    public String getExpMonthCtrlId() {
        return expMonthCtrlId;
    }

    public CardInput setExpMonthCtrlId(String expMonthCtrlId) {
        this.expMonthCtrlId = expMonthCtrlId;
        return this;
    }

    public String getExpYearCtrlId() {
        return expYearCtrlId;
    }

    public CardInput setExpYearCtrlId(String expYearCtrlId) {
        this.expYearCtrlId = expYearCtrlId;
        return this;
    }

    public String getCvcCtrlId() {
        return cvcCtrlId;
    }

    public CardInput setCvcCtrlId(String cvcCtrlId) {
        this.cvcCtrlId = cvcCtrlId;
        return this;
    }

    public String getCardholderNameCtrlId() {
        return cardholderNameCtrlId;
    }

    public CardInput setCardholderNameCtrlId(String cardholderNameCtrlId) {
        this.cardholderNameCtrlId = cardholderNameCtrlId;
        return this;
    }

    public String getRememberCardCtrlId() {
        return rememberCardCtrlId;
    }

    public CardInput setRememberCardCtrlId(String rememberCardCtrlId) {
        this.rememberCardCtrlId = rememberCardCtrlId;
        return this;
    }

    public String getBillingAddressCtrlId() {
        return billingAddressCtrlId;
    }

    public CardInput setBillingAddressCtrlId(String billingAddressCtrlId) {
        this.billingAddressCtrlId = billingAddressCtrlId;
        return this;
    }
}
