/*
 * Builds a payment form control from JSON configuration. It reads whether submitting also submits
 * the parent form and which payment source to use. For any source other than the shopping cart, it
 * also reads the ids of the controls that supply the item id, the total amount and the
 * description. When setDefaultForm(true) has been called, the overridden presentation getters
 * force the buttons and messages on, use payment-specific labels and close the form after submit;
 * otherwise they defer to UniversalFormControl. clearUserCards deletes the contents of data source
 * -5, but only for a non-default form.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.utils.Utils;

public class PaymentControl extends UniversalFormControl {

    /**
     * JSON keys looked up by parseFromJson.
     */
    private final String SUBMIT_PARENT_FORM = "submitParentForm";
    private final String ITEM_ID_CONTROL = "itemIdCtrlId";
    private final String TOTAL_AMOUNT_CONTROL = "totalAmountCtrlId";
    private final String ITEM_DESC_CONTROL = "descriptionControlId";

    /**
     * Set only when the JSON value is exactly 1; 0 or 2 leave it false.
     */
    private boolean submitParentForm = false;

    private String paymentSourceType;
    /**
     * These empty-string defaults survive when the source is the shopping cart or a key is
     * missing, so parsing alone never leaves the getters returning null.
     */
    private String itemIdControl = "";
    private String totalAmountControl = "";
    private String descriptionControl = "";
    private boolean defaultForm = false;

    public PaymentControl(JsonObject jsonObject) {
        super();
        parseFromJson(jsonObject);
    }

    public PaymentControl(NorranexButton norranexButton, JsonObject jsonObject) {
        super(norranexButton);
        parseFromJson(jsonObject);
    }

    /**
     * Shared by both constructors; the source type falls back to SHOPPING_CART inside
     * PaymentSource.parseFromJson when the key is missing or unknown.
     */
    private void parseFromJson(JsonObject jsonObject) {
        if (jsonObject.has(SUBMIT_PARENT_FORM)) {
            submitParentForm = jsonObject.get(SUBMIT_PARENT_FORM).getAsInt() == 1;
        }
        paymentSourceType = PaymentSource.parseFromJson(jsonObject);

        // With the shopping cart as source the item, amount and description ids are never read,
        // even if present in the JSON.
        if (!paymentSourceType.equals(PaymentSource.SHOPPING_CART)) {
            if (jsonObject.has(ITEM_ID_CONTROL)) {
                itemIdControl = jsonObject.get(ITEM_ID_CONTROL).getAsString();
            }
            if (jsonObject.has(TOTAL_AMOUNT_CONTROL)) {
                totalAmountControl = jsonObject.get(TOTAL_AMOUNT_CONTROL).getAsString();
            }
            if (jsonObject.has(ITEM_DESC_CONTROL)) {
                descriptionControl = jsonObject.get(ITEM_DESC_CONTROL).getAsString();
            }
        }
    }

    public String getPaymentSourceType() {
        return paymentSourceType;
    }

    public String getItemIdField() {
        return itemIdControl;
    }

    public String getTotalAmountField() {
        return totalAmountControl;
    }

    public String getDescriptionField() {
        return descriptionControl;
    }

    public boolean isSubmitParentForm() {
        return submitParentForm;
    }

    /**
     * Does nothing for the default form or when the configuration has no data source with id -5;
     * otherwise it builds a RemoveDataQuery for that source and hands it to DataSourceManager.
     */
    public void clearUserCards() {
        if (!isDefaultForm()) {
            // -5 is the id of the user cards data source
            DataSource userCardsDS = NorranexApplication.getConfig().getDataSourceById(-5);
            if (userCardsDS != null) {
                RemoveDataQuery query = new RemoveDataQuery();
                query.setDataSourceId(userCardsDS.getId());
                DataSourceManager.getInstance().remove(query, null);
            }
        }
    }

    public boolean isDefaultForm() {
        return defaultForm;
    }

    public void setDefaultForm(boolean defaultForm) {
        this.defaultForm = defaultForm;
    }

    /**
     * Each override below checks isDefaultForm first, so the default form ignores the inherited
     * setting; e.g. with defaultForm true this returns true even when the parent returns false.
     */
    @Override
    public boolean isShowSubmitButton() {
        return isDefaultForm() || super.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton() {
        return isDefaultForm() || super.isShowClearButton();
    }

    @Override
    public String getSubmitButtonLabel() {
        return isDefaultForm() ? Utils.getLocalString(NorranexApplication.getContext(), "paymentButtonLabel", R.string.paymentButtonLabel) : super.getSubmitButtonLabel();
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return isDefaultForm() ? Utils.getLocalString(NorranexApplication.getContext(), "paymentSuccessful", R.string.paymentSuccessful) : super.getSuccessfulSubmitMessage();
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return isDefaultForm() ? UniversalForm.ActionAfterSubmit.CLOSE : super.getActionAfterSubmit();
    }

    @Override
    public boolean isShowMessages() {
        return isDefaultForm() || super.isShowMessages();
    }

    @Override
    public String getSubmitStartedMessage() {
        // Unlike the two labels above, this lookup passes no context and gives a literal fallback
        // text instead of a resource id.
        return isDefaultForm() ? Utils.getLocalString("paymentProcessingMessage", "Payment processing...") : super.getSubmitStartedMessage();
    }

}
