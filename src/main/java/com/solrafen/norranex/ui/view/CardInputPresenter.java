/*
 * Backs a credit-card picker: it fetches the user's saved cards from the network, mirrors any new
 * ones into the local data source with id -5 and, if no card is chosen yet, shows the card flagged
 * as default. setView must run first, because every later step reads the view. The view's mode
 * (loading, no value, value selected) decides what a click does and what the view displays. A
 * chosen card arrives through setValue and is kept as a private copy.
 */
package com.solrafen.norranex.ui.view;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.json.adapters.primitives.BooleanAdapter;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetUserCardsCommand;
import com.solrafen.norranex.payments.CreditCardImpl;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SFormValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardInputPresenter extends BaseListPresenter<SCardInputValue> {

    private static final String TAG = CardInputPresenter.class.getSimpleName();

    /**
     * Narrowed from the constructor's AbstractListInput by a cast, so a control of any other type
     * fails at construction.
     */
    CardInput control;
    SCardInputView view;
    SCardInputValue value;
    NewNorranexRequestor requestor;

    public CardInputPresenter(AbstractListInput control, NewNorranexRequestor requestor) {
        super(control);

        this.control = (CardInput) control;
        this.requestor = requestor;
    }

    /**
     * Order matters here: the view is bound and initialised before loading starts, because
     * loadUserCards switches the view into loading mode at once.
     */
    public void setView(SCardInputView view) {
        this.view = view;

        initView();

        loadUserCards();
    }

    private void loadUserCards() {
        setViewMode(SCardInputView.CardViewMode.VALUE_LOADING);

        // Application id, user id and the payment live-mode flag together select which saved-card
        // list the server returns.
        long appId = NorranexApplication.getInstance().getAppModule().getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        boolean liveMode = NorranexApplication.getConfig().getPaymentSettings().isLiveMode();

        GetUserCardsCommand getUserCardsCommand = new GetUserCardsCommand.GetUserCardsCommandBuilder(
                String.valueOf(appId), String.valueOf(userId)).setUseLiveMode(liveMode).build();

        try {
            // The handler runs when the request finishes; the view stays in loading mode until one
            // of its branches changes it.
            requestor.getUserCards(getUserCardsCommand, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String jsonSavedCardsList) {

                    final ArrayList<SavedCard> savedCards = parseSavedCards(jsonSavedCardsList);
                    // With cards present, they are mirrored locally, and the default card is
                    // applied only when no card has been chosen yet, so a user's choice is never
                    // overwritten.
                    if (savedCards.size() > 0) {

                        addCardsToDatasorce(savedCards);

                        if (getValue().isEmpty()) {
                            setDefaultValue(savedCards);
                        }
                    } else {
                        // No cards and nothing chosen leaves the placeholder and an "Add card"
                        // button; if a card was already chosen, the mode is left unchanged.
                        if (getValue().isEmpty()) {
                            setViewMode(SCardInputView.CardViewMode.NO_VALUE);
                        }
                    }

                }

                @Override
                public void onError(Exception e) {
                    // Network failures and failures to send fall back to the add-card state, so
                    // the picker is not stuck showing progress.
                    setViewMode(SCardInputView.CardViewMode.NO_VALUE);
                }
            });
        } catch (IOException e) {
            Log.d(TAG, "on loadUserCards", e);
            setViewMode(SCardInputView.CardViewMode.NO_VALUE);
        }
    }

    /**
     * Each card gets its own lookup, so a card is added only when no row with its StripeId exists
     * yet. Lookups are asynchronous, so adds can finish in any order, and a failed add is only
     * logged.
     */
    private void addCardsToDatasorce(final ArrayList<SavedCard> savedCards) {

        for (final SavedCard savedCard : savedCards) {
            // One-element list, because the query builder takes a list.
            ArrayList<SavedCard> singleCard = new ArrayList<>();
            singleCard.add(savedCard);
            SelectDataQuery cardsInDSQuery = composeCardsInDSQuery(singleCard);

            DataSourceManager.getInstance().select(cardsInDSQuery, new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult dataSourceSelectResult) {

                    if (dataSourceSelectResult.getTotal() == 0) {
                        try {
                            Map<String, String> values = composeCardValues(savedCard);
                            DataSourceManager.getInstance().add(-5, values);
                        } catch (Exception e) {
                            Log.e(TAG, "on addCardToDatasorce", e);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "on addCardsToDatasource", e);
                }
            });
        }

    }

    /**
     * Builds a select on data source -5 with one StripeId EQUALS condition per card, each joined
     * by OR. If the configuration has no such data source, no conditions are set at all.
     */
    private SelectDataQuery composeCardsInDSQuery(ArrayList<SavedCard> savedCards) {
        SelectDataQuery resultQuery = new SelectDataQuery();
        resultQuery.setDataSourceId(-5);

        DataSource creditCardsDS = NorranexApplication.getConfig().getDataSourceById(resultQuery.getDataSourceId());

        //Compose and set where items
        if (creditCardsDS != null) {
            DataField stripeIdField = creditCardsDS.getFieldById("StripeId");
            List<WhereItem> whereItems = new ArrayList<>();
            for (SavedCard savedCard : savedCards) {
                WhereItem item = new WhereItem(stripeIdField, AdvancedSearchCondition.EQUALS, savedCard.getCardId(), "OR");
                whereItems.add(item);
            }
            resultQuery.setWhereItems(whereItems);
        }

        return resultQuery;
    }

    /**
     * Maps data-source field ids to the card's values. Number and CvcCode hold only the masked
     * strings from SavedCard, never full card data.
     */
    private Map<String, String> composeCardValues(SavedCard savedCard) {

        Map<String, String> resultValues = new HashMap<>();
        // The address is passed through the Address builder and read back, so the stored fields
        // match what that type returns.
        SAddressInputValue.Address address = new SAddressInputValue.Address()
                .setline1(savedCard.getAddressLine1())
                .setline2(savedCard.getAddressLine2())
                .setCity(savedCard.getAddressCity())
                .setState(savedCard.getAddressState())
                .setCountry(savedCard.getAddressCountry())
                .setZip(savedCard.getAddressZip());

        resultValues.put("StripeId", savedCard.getCardId());
        resultValues.put("Number", savedCard.getNumber());
        resultValues.put("Brand", savedCard.getBrand());
        resultValues.put("ExpYear", savedCard.getStringExpYear());
        resultValues.put("ExpMonth", savedCard.getStringExpMonth());
        resultValues.put("CvcCode", savedCard.getCVC());
        resultValues.put("AddressLine1", address.getLine1());
        resultValues.put("AddressLine2", address.getLine2());
        resultValues.put("AddressCity", address.getCity());
        resultValues.put("AddressState", address.getState());
        resultValues.put("AddressCountry", address.getCountry());
        resultValues.put("AddressZip", address.getZip());
        resultValues.put("CardholderName", savedCard.getCardholderName());

        return resultValues;
    }

    /**
     * Every card flagged as default is pushed to the view in list order, so if several carry the
     * flag, the last one is given last.
     */
    private void setDefaultValue(ArrayList<SavedCard> savedCards) {
        for (SavedCard savedCard : savedCards) {
            if (savedCard.isDefaultCard()) {
                // Built for this control's id so the value belongs to this input.
                SCardInputValue value = new SCardInputValue(controlId);
                SCardInputValue.CreditCard card = new SCardInputValue.CreditCard();
                card.setBrand(savedCard.getBrand())
                        .setCardId(savedCard.getCardId())
                        .setNumber(savedCard.getNumber())
                        .setExpMonth(savedCard.getExpMonth())
                        .setExpYear(savedCard.getExpYear())
                        .setCvc(savedCard.getCVC())
                        .setAddressLine1(savedCard.getAddressLine1())
                        .setAddressLine2(savedCard.getAddressLine2())
                        .setAddressCity(savedCard.getAddressCity())
                        .setAddressState(savedCard.getAddressState())
                        .setAddressCountry(savedCard.getAddressCountry())
                        .setAddressZip(savedCard.getAddressZip())
                        .setCardholderName(savedCard.getCardholderName());
                value.setCreditCard(card);

                view.setValue(value);
            }
        }

    }

    /**
     * Expects a response shaped like {"cards":{"card":[...]}}; if "cards" or "card" is missing,
     * the result is an empty list rather than an error.
     */
    private static ArrayList<SavedCard> parseSavedCards(String jsonSavedCardsList) {

        final BooleanAdapter booleanAsIntAdapter = new BooleanAdapter();
        ArrayList<SavedCard> savedCardsList = new ArrayList<>();

        JsonObject jsonObject = new JsonParser().parse(jsonSavedCardsList).getAsJsonObject();
        if (jsonObject != null && jsonObject.has("cards")) {
            JsonObject jsonCards = jsonObject.getAsJsonObject("cards");
            if (jsonCards.has("card")) {
                JsonArray jsonSavedCards = jsonCards.getAsJsonArray("card");
                for (int i = 0; i < jsonSavedCards.size(); i++) {
                    // The adapter is registered for both boxed and primitive boolean, so the
                    // primitive defaultCard field is read through it. Other fields are filled by
                    // matching JSON names to SavedCard field names.
                    SavedCard savedCard = new GsonBuilder().registerTypeAdapter(Boolean.class, booleanAsIntAdapter).registerTypeAdapter(boolean.class, booleanAsIntAdapter).serializeNulls().create().fromJson(jsonSavedCards.get(i), SavedCard.class);
                    savedCardsList.add(savedCard);
                }
            }
        }

        return savedCardsList;
    }

    private void initView() {
        view.init(control).
                setHeader(control.getHeader()).
                setBackgroundColor(NorranexApplication.getAppTheme().getNavBarColor());
    }

    /**
     * A click opens the add-card form when nothing is chosen and the card list when a card is
     * selected; clicks while loading are ignored.
     */
    public void listInputClick() {
        switch (view.getMode()) {
            case NO_VALUE:
                addItem();
                break;
            case VALUE_SELECTED:
                showList();
                break;
            default:
                break;
        }

    }

    /**
     * An empty value while not loading resets to "Add card" and fetches cards again, which may
     * select the default card. During a load the mode is kept, so the running request decides.
     */
    public void setValue(SCardInputValue value) {
        // A copy tagged with this control's id is kept, so later changes to the caller's object do
        // not reach this presenter.
        this.value = value.clone(controlId);

        if (value.isEmpty()) {

            if (!view.getMode().equals(SCardInputView.CardViewMode.VALUE_LOADING)) {
                setViewMode(SCardInputView.CardViewMode.NO_VALUE);
                //try load user cards again
                loadUserCards();
            }
        } else {
            setViewMode(SCardInputView.CardViewMode.VALUE_SELECTED);
        }
    }

    /**
     * The mode is set on the view first because updateViewMode reads it back from the view.
     */
    private void setViewMode(SCardInputView.CardViewMode mode) {
        view.setMode(mode);
        updateViewMode();
    }

    private void updateViewMode() {
        switch (view.getMode()) {
            case NO_VALUE:
                view.changeProgressbarVisibility(false).setCardNumber(control.getPlaceholder()).setSelectButtonName("Add card");
                break;
            case VALUE_SELECTED:
                // Needs a non-empty value, because it reads the stored card's number and brand.
                view.changeProgressbarVisibility(false).setCardNumber(prepareCardNumber()).setCardBrand(value.getCreditCard().getBrand()).setSelectButtonName("My cards");
                break;
            case VALUE_LOADING:
                view.changeProgressbarVisibility(true);
                break;
            default:
                break;
        }
    }

    private String prepareCardNumber() {
        String cardNumber = getValue().getCreditCard().getNumber();
        // Keeps at most the last four characters. "************4242" (16 chars) gives
        // substring(12) = "4242", shown as "**** **** **** 4242"; Math.max keeps a start index of
        // 0 for numbers shorter than four.
        String lastFourNumbers = cardNumber.substring(Math.max(0, cardNumber.length() - 4));

        return "**** **** **** " + lastFourNumbers;
    }

    public SCardInputValue getValue() {
        return value;
    }

    /**
     * Opens the add-card form for a new, empty item in data source -5 and expects a result back.
     */
    private void addItem() {
        SFormValue formValue = new SFormValue(controlId);
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(-5);
        formValue.setDatasourceItem(item);

        Bundle arguments = new Bundle();
        arguments.putString("table_id", controlId); // controlId is parent's TABLE_ID

        NorranexApplication.getFormManager().pushFormForResult(formValue, FormManager.NavigationAction.ADD_CREDIT_CARD_FORM, arguments);
    }

    /**
     * Uses the list control's id, unlike addItem, so the selection form opens for the card list.
     */
    private void showList() {
        SFormValue formValue = new SFormValue(listControlId);
        Bundle arguments = new Bundle();
        arguments.putString("table_id", controlId); // controlId is parent's TABLE_ID

        NorranexApplication.getFormManager().pushFormForResult(formValue, FormManager.NavigationAction.SELECT_CREDIT_CARD_FROM_LIST, arguments);
    }

    /**
     * Gson fills its fields from one element of the "card" array. It exposes only masked number
     * and CVC values.
     */
    private class SavedCard implements CreditCardImpl {

        private String cardholderName;

        private String id;
        private String last4;
        private String brand;
        private String expMonth;
        private String expYear;
        private String addressLine1;
        private String addressLine2;
        private String addressCity;
        private String addressState;
        private String addressCountry;
        private String addressZip;

        private boolean defaultCard;

        public String getBrand() {
            return brand;
        }

        @Override
        public String getCardId() {
            return id;
        }

        @Override
        public int getExpMonth() {
            // Integer.parseInt throws if expMonth is missing or not numeric; the string form is
            // used for storage to avoid this.
            return Integer.parseInt(expMonth);
        }

        public String getStringExpMonth() {
            return expMonth;
        }

        @Override
        public int getExpYear() {
            return Integer.parseInt(expYear);
        }

        public String getStringExpYear() {
            return expYear;
        }

        @Override
        public String getCVC() {
            // The mask has four stars for "American Express" and three for any other brand, so its
            // length matches the brand's code length.
            if ("American Express".equals(brand)) {
                return "****";
            } else {
                return "***";
            }
        }

        @Override
        public String getNumber() {
            // Twelve stars followed by the last four digits, giving the 16-character form that
            // prepareCardNumber re-masks.
            return "************" + last4;
        }

        @Override
        public String getAddressLine1() {
            return addressLine1;
        }

        @Override
        public String getAddressLine2() {
            return addressLine2;
        }

        @Override
        public String getAddressCity() {
            return addressCity;
        }

        @Override
        public String getAddressState() {
            return addressState;
        }

        @Override
        public String getAddressCountry() {
            return addressCountry;
        }

        @Override
        public String getAddressZip() {
            return addressZip;
        }

        public boolean isDefaultCard() {
            return defaultCard;
        }

        @Override
        public String getCardholderName() {
            return cardholderName;
        }

    }
}
