/*
 * Builds a choice-list control's settings from a JSON object: selection mode, view mode, where the
 * options come from, the delimiter, instructions, theme and payment field type. The constructor
 * lets the superclass read the same JSON, then runs parseFromJson, which uses the Config only to
 * look up a data source by id. Options come either from a data source, with parsed search and sort
 * conditions held in a ChoiceFromDBOptions, or from a static list in the JSON. The
 * ServerFilteredControl methods all act on the search conditions inside dbOptions, so filter
 * values set through them reach the data-source query settings.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, HasPaymentField,
        ServerFilteredControl {

    private static final String TAG = MultipleChoiceList.class.getName();

    public enum SelectionType {
        SINGLE, MULTIPLE
    }

    public enum ChoiceListSource {
        DATA_SOURCE, STATIC_LIST
    }

    public enum ViewMode {
        STANDARD, EXTENDED
    }

    private SelectionType selectionType = SelectionType.SINGLE;
    private Set<String> options = new LinkedHashSet<>();
    private boolean allowAddOptions;
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    /**
     * Null until parseFromJson or setDelimiter runs; parseFromJson always sets it.
     */
    private String delimiter;
    private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;
    private String inputThemeName;
    private Instructions instructions;
    private ViewMode viewMode = ViewMode.STANDARD;
    /**
     * parseFromJson replaces this default with whatever PaymentField.parseFromJson returns.
     */
    private String paymentFieldType = "_dontuse_";

    public MultipleChoiceList(NorranexButton norranexButton, JsonObject json, Config config) {
        super(norranexButton, json);
        parseFromJson(json, config);
    }

    /**
     * Each optional key falls back to a fixed value when absent, so calling this again on another
     * object resets selection mode, view mode, source and delimiter rather than keeping old
     * values.
     */
    public void parseFromJson(JsonObject control, Config config) {

        JsonElement selectionTypeEl = control.get("selectionType");

        if (selectionTypeEl != null) {
            // Only the exact string "single" gives SINGLE; any other value, such as "multiple" or
            // "Single", gives MULTIPLE.
            setSelectionType("single".equals(selectionTypeEl.getAsString()) ? SelectionType.SINGLE
                    : SelectionType.MULTIPLE);
        } else {
            setSelectionType(SelectionType.SINGLE);
        }

        JsonElement viewModeEl = control.get("viewMode");
        if (viewModeEl != null) {
            // Only the exact text "Extended View" selects EXTENDED; any other text gives STANDARD.
            boolean extended = "Extended View".equals(viewModeEl.getAsString());
            setViewMode(extended ? ViewMode.EXTENDED : ViewMode.STANDARD);
        } else {
            setViewMode(ViewMode.STANDARD);
        }
        // The data-source path needs the key present with integer value 1; a missing key or a 0
        // takes the static-list path.
        if (control.get("useOptionsDataSource") != null &&
                control.get("useOptionsDataSource").getAsInt() == 1) {
            setChoiceListSource(ChoiceListSource.DATA_SOURCE);

            // A fresh object is built here and stored by setDbOptions below, so the field's
            // default instance is replaced; optionDataSourceId and bindingFieldId must be present,
            // as get returns null for a missing key.
            ChoiceFromDBOptions options = new ChoiceFromDBOptions();

            options.setDataSourceId(control.get("optionDataSourceId").getAsInt());
            options.setFieldId(control.get("bindingFieldId").getAsString());

            if (control.get("multiChoiceParentControl") != null) {
                options.setParentMultipleInputId(control.get("multiChoiceParentControl")
                        .getAsString());
            }

            JsonObject searchOptions;
            // The instanceof test is false for a missing key, JSON null, arrays and primitives, so
            // only a real object reaches the condition parsing.
            if (control.get("listSearchOptions") instanceof JsonObject) {
                searchOptions = control.get("listSearchOptions").getAsJsonObject();
            } else {
                searchOptions = null;
            }

            if (searchOptions != null && !searchOptions.isJsonNull()) {
                // Conditions and request params are both parsed against the data source looked up
                // by this control's id, and request params are stored on the conditions object
                // just created.
                options.setServerSearchOptions(ParsingUtils.parseServerConditions(
                        searchOptions, config.getDataSourceById(options.getDataSourceId())));
                options.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(
                        searchOptions, config.getDataSourceById(options.getDataSourceId()));
            }
            // Sort conditions are parsed whether or not listSearchOptions was present; only the
            // serverSortOptions part of the result is kept.
            options.setSortOptions(ParsingUtils.parseServerSortConditions(control
                    .get("listSortOptions")).serverSortOptions);

            setDbOptions(options);
        } else {
            setChoiceListSource(ChoiceListSource.STATIC_LIST);

            // On this path the allowAddOptions and options keys must both exist; add-options is on
            // only for the string "1".
            setAllowAddOptions("1".equals(control.get("allowAddOptions").getAsString()));
            JsonArray optionsJson = control.get("options").getAsJsonArray();
            // A LinkedHashSet keeps JSON order and drops repeats, so ["Red","Blue","Red"] becomes
            // {Red, Blue}.
            Set<String> options = new LinkedHashSet<>();
            for (JsonElement anOptionsJson : optionsJson) {
                options.add(anOptionsJson.getAsString());
            }
            setOptions(options);
        }

        JsonElement delimiterEl = control.get("delimiter");
        // Goes through setDelimiter, so the default ", " is kept as is and a given "," becomes ",
        // ".
        setDelimiter(delimiterEl != null ? delimiterEl.getAsString() : ", ");

        // Runs after setDbOptions, so dbOptions is the object built above; request params are
        // assigned again from the same search object and data source.
        if (choiceListSource == ChoiceListSource.DATA_SOURCE
                && control.get("listSearchOptions") instanceof JsonObject) {
            JsonObject searchOptions = control.get("listSearchOptions").getAsJsonObject();
            dbOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(
                    searchOptions, config.getDataSourceById(dbOptions.getDataSourceId()));
        }

        // instructions and inputThemeName stay null when their keys are missing.
        if (control.has("instructions")) {
            instructions = Instructions.fromJson(
                    control.getAsJsonObject("instructions"));
        }

        if (control.has("inputTheme")) {
            inputThemeName = control.get("inputTheme").getAsString();
        }
        String paymentFieldType = PaymentField.parseFromJson(control);
        setPaymentFieldType(paymentFieldType);
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public Set<String> getOptions() {
        return options;
    }

    public void setOptions(Set<String> options) {
        this.options = options;
    }

    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }

    public void setAllowAddOptions(boolean allowAddOptions) {
        this.allowAddOptions = allowAddOptions;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        // A space is added unless the value is empty or already ends in one: "|" becomes "| ", " -
        // " stays, "" stays ""; a null argument fails on length().
        this.delimiter = delimiter.length() > 0 && !delimiter.endsWith(" ") ? delimiter + " "
                : delimiter;
    }

    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    public void setDbOptions(ChoiceFromDBOptions dbOptions) {
        this.dbOptions = dbOptions;
    }

    public void setChoiceListSource(ChoiceListSource choiceListSource) {
        this.choiceListSource = choiceListSource;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterName) {
        getDbOptions().getServerSearchOptions().setSearchFilterValues(values, filterName);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterName) {
        return getDbOptions().getServerSearchOptions().getSearchFilterValues(filterName);
    }

    @Override
    public List<String> getFilterVariables() {
        return getDbOptions().getServerSearchOptions().getVariables();
    }

    @Override
    public boolean isFilterReady(String filterName) {
        if (dbOptions != null) {
            return dbOptions.getServerSearchOptions().isFilterReady(filterName);
        }
        return false;
    }

    @Override
    public void clearFilterValues() {
        if (getDbOptions() != null && getDbOptions().getServerSearchOptions() != null) {
            getDbOptions().getServerSearchOptions().clearValues();
        }
    }

    /**
     * Returns the same conditions object the filter methods read and write, so changes made
     * through one are seen by the other.
     */
    public ServerSearchConditions getServerFilter() {
        return getDbOptions().getServerSearchOptions();
    }

    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }
}
