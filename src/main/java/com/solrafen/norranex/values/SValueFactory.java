/*
 * Builds the initial SValue that a form control starts with, either as a fresh value from the
 * control's own settings or filled from a DatasourceItem. The public createControlValue branches
 * on the control's kind, reads matching fields from the item through DataSourceUtils, and hands
 * the result to valueResolver. valueResolver takes the data source value first, then the control
 * default, and otherwise builds a new value with createNewSValue. Table inputs query their child
 * rows and call createControlValue again for each column control of each row. In both dispatch
 * chains the first matching instanceof test wins, so the order of the branches decides which kind
 * of value a control gets.
 */
package com.solrafen.norranex.values;

import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.ListButton;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NearbyItemControl;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PDFViewerControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.RSSReaderButton;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.view.TableUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only factory with no shared mutable state; every method builds and returns a new value
 * object, apart from the application-wide location and address that the default-value lookup
 * reads.
 */
public class SValueFactory {

    /**
     * Log tag, used when a DS field type is unknown and when loading table rows fails.
     */
    private static final String TAG = SValueFactory.class.getSimpleName();

    /**
     * Nearby category buttons start with a categories value that carries only the control id.
     */
    private static SListCategoriesValue getSListCategoriesValue(Control norranexButton) {
        SListCategoriesValue categoriesValue = new SListCategoriesValue();
        categoriesValue.setControlId(norranexButton.getControlId());
        return categoriesValue;

    }

    /**
     * Shared by nearby business lists, no-category nearby buttons, search buttons and favorites.
     * Only NearbyNoCategoriesButton adds a query, taken from its search text; the other kinds get
     * a value with only the control id.
     */
    private static SBusinessListValue getSBusinessListValue(Control norranexButton) {
        SBusinessListValue bisnessListValue = new SBusinessListValue();
        bisnessListValue.setControlId(norranexButton.getControlId());
        if (norranexButton instanceof NearbyNoCategoriesButton) {
            bisnessListValue.setQuery(((NearbyNoCategoriesButton) norranexButton).getSearchText());
        }
        return bisnessListValue;

    }

    /**
     * Value for a single nearby item; only the control id is set, and its content is filled in
     * later.
     */
    private static SBusinessValue getSBusinessValue(Control norranexButton) {
        SBusinessValue bisnessListValue = new SBusinessValue();
        bisnessListValue.setControlId(norranexButton.getControlId());
        return bisnessListValue;
    }

    /**
     * Callers must pass a DatetimeInput, because the cast throws ClassCastException for any other
     * control. The control's format is copied so the empty calendar value knows whether it holds a
     * date, a time or both.
     */
    private static SCalendarValue getSCalendarValue(Control norranexButton) {
        DatetimeInput dateTimeInput = (DatetimeInput) norranexButton;
        SCalendarValue value = SCalendarValue.createEmpty();
        value.setControlId(dateTimeInput.getControlId());
        value.setFormat(dateTimeInput.getFormat());
        return value;
    }

    /**
     * Empty code value that carries only the control id.
     */
    private static SCodeValue getSCodeValue(Control norranexButton) {
        SCodeValue value = SCodeValue.createEmpty();
        value.setControlId(norranexButton.getControlId());
        return value;
    }

    /**
     * Builds the web view value for a browser or PDF viewer. A BrowserButton copies its url, html,
     * zip file url, code source, index path and new-tab flag. A PDFViewerControl only sets the PDF
     * viewer flag and its url. Any other control gets a value with just the id.
     */
    private static SWebViewValue getSWebViewValue(Control norranexButton) {
        SWebViewValue sWebViewValue = new SWebViewValue(norranexButton.getControlId());
        if (norranexButton instanceof BrowserButton) {
            final BrowserButton browserButton = (BrowserButton) norranexButton;
            sWebViewValue.setUrl(browserButton.getUrl());
            sWebViewValue.setHtml(browserButton.getHtml());
            sWebViewValue.setZipFileUrl(browserButton.getZipFileUrl());
            sWebViewValue.setCodeSource(browserButton.getCodeSource());
            sWebViewValue.setIndexPath(browserButton.getIndexPath());
            sWebViewValue.setNewWebTab(browserButton.isNewWebTab());
        } else if (norranexButton instanceof PDFViewerControl) {
            final PDFViewerControl pdfViewerControl = (PDFViewerControl) norranexButton;
            sWebViewValue.setPDFViewer(true);
            sWebViewValue.setUrl(pdfViewerControl.getUrl());
        }
        return sWebViewValue;
    }

    /**
     * List buttons start with an item value holding only their id.
     */
    private static SListItemValue getSListItemValue(Control control) {
        SListItemValue value = new SListItemValue();
        value.setControlId(control.getControlId());
        return value;
    }

    /**
     * Returns a non-null default only for a LocationInput whose default flag is on; every other
     * control gets null, so valueResolver moves on to createNewSValue.
     */
    private static SValue getControlDefaultValue(Control control) {

        SValue result = null;

        if (control instanceof LocationInput) {
            LocationInput locationControl = (LocationInput) control;
            // The value is returned even when no device location is known. In that case it stays
            // empty but still wins over createNewSValue in valueResolver.
            if (locationControl.isDefaultValue()) {
                SLocationValue value = SLocationValue.createEmpty();
                value.setControlId(locationControl.getControlId());
                final Location location = NorranexApplication.getInstance().getLocation();
                // Coordinates, address text, the non-empty flag and initializeDefault are only
                // applied when the application holds a usable location.
                if (!Utils.isLocationEmpty(location)) {
                    value.setLatitude(location.getLatitude());
                    value.setLongitude(location.getLongitude());
                    // A missing address still leaves the coordinates in place; only the
                    // description is skipped.
                    final Address address = NorranexApplication.getInstance().getAddress();
                    if (address != null) {
                        value.setDescription(LocationUtils.addressToString(address));
                    }
                    value.setEmpty(false);

                    value.initializeDefault();
                }
                result = value;
            }
        }

        return result;
    }

    /**
     * Builds a value from the control's own configuration, with no data source input. It is
     * reached only through valueResolver, when neither a data source value nor a default exists.
     * Branches are tested top to bottom and the first match wins. A control that matches none of
     * them gets null, and the enabling step at the end is skipped.
     */
    private static SValue createNewSValue(Control control) {

        SValue outValue = null;

        // TableSelectionControl is tested before the general table and input kinds, so it always
        // gets its own selection value type.
        if (control instanceof TableSelectionControl) {
            final TableSelectionControl tableSelectionControl = (TableSelectionControl) control;
            final STableSelectionValue value = new STableSelectionValue(tableSelectionControl.getControlId());
            outValue = value;
        } else if (control instanceof AddressInput) {
            final SAddressInputValue value = new SAddressInputValue(control.getControlId());
            outValue = value;
        } else if (control instanceof CardInput) {
            final SCardInputValue value = new SCardInputValue(control.getControlId());
            outValue = value;
        } else if (control instanceof AbstractTableInput) {
            final STableInputValue value = new STableInputValue(control.getControlId());
            value.setEmpty(true);
            outValue = value;
        } else if (control instanceof Image) {
            final SImageValue iv = new SImageValue();
            iv.setControlId(control.getControlId());
            iv.setPath(control.getImageUrl());
            outValue = iv;
        } else if (control instanceof Label) {
            final SValue value = new SValue(control.getControlId());
            value.setTextValue(((Label) control).getText());
            outValue = value;
        } else if (control instanceof AdvancedLabel) {
            final AdvancedLabel advancedLabel = (AdvancedLabel) control;
            final String s = advancedLabel.getText();
            final SValue value = new SValue(advancedLabel.getControlId());
            value.setTextValue(s);
            outValue = value;
        } else if (control instanceof TextInput) {
            SValue value = SValueFactory.createEmpty(((TextInput) control).getDataType());
            value.setControlId(control.getControlId());
            outValue = value;
        } else if (control instanceof BooleanInput) {
            final BooleanInput input = (BooleanInput) control;
            SBooleanValue value = SBooleanValue.createEmpty();
            value.setControlId(input.getControlId());
            value.setChecked(false);
            value.setEmpty(false);
            outValue = value;
        } else if (control instanceof DatetimeInput) {
            outValue = getSCalendarValue(control);
        } else if (control instanceof MultipleChoiceList) {
            outValue = getSListValue(control);
        } else if (control instanceof NearbyButton) {
            outValue = getSListCategoriesValue(control);
        } else if (control instanceof NearbyBusinessListControl ||
                control instanceof NearbyNoCategoriesButton ||
                control instanceof SearchButton ||
                control instanceof FavoritesControl) {
            outValue = getSBusinessListValue(control);
        } else if (control instanceof NearbyItemControl) {
            outValue = getSBusinessValue(control);
        } else if (control instanceof ListButton) {
            outValue = getSListItemValue(control);
        } else if (control instanceof CodeInput) {
            outValue = getSCodeValue(control);
        } else if (control instanceof VideoInput) {
            outValue = new SVideoValue(control.getControlId());
            outValue.setEmpty(true);
        } else if (control instanceof AudioInput) {
            outValue = new SAudioValue(control.getControlId());
            outValue.setEmpty(true);
        } else if (control instanceof VideoPlayer) {
            SVideoValue videoValue = new SVideoValue();
            VideoPlayer videoPlayer = (VideoPlayer) control;
            videoValue.setControlId(videoPlayer.getControlId());
            videoValue.setPath(videoPlayer.getMediaUrl());
            videoValue.setThumbnail(videoPlayer.getThumbnailUrl());
            outValue = videoValue;
            outValue.setEmpty(StringUtils.isEmpty(videoValue.getPath()));
        } else if (control instanceof AudioPlayer) {
            SAudioValue audioValue = new SAudioValue();
            AudioPlayer audioPlayer = (AudioPlayer) control;
            audioValue.setControlId(audioPlayer.getControlId());
            audioValue.setPath(audioPlayer.getMediaUrl());
            outValue = audioValue;
            outValue.setEmpty(StringUtils.isEmpty(audioValue.getPath()));
        } else if (control instanceof ChartControl) {
            SChartValue chartValue = SChartValue.createEmpty();
            chartValue.setControlId(((ChartControl) control).getControlId());
            chartValue.setEmpty(true);
            outValue = chartValue;
        } else if (control instanceof RadioInput) {
            SRadioInputValue radioInputValue = new SRadioInputValue();
            RadioInput radioInput = (RadioInput) control;
            radioInputValue.setControlId(radioInput.getControlId());
            radioInputValue.setChecked(radioInput.isChecked());
            radioInputValue.setTextValue(radioInput.getValue());
            radioInputValue.setGroupId(radioInput.getGroupId());
            outValue = radioInputValue;
        } else if (control instanceof RadioGroup) {
            final SValue value = SValue.createEmpty();
            value.setControlId(control.getControlId());
            outValue = value;
        } else if (control instanceof BrowserButton || control instanceof PDFViewerControl) {
            outValue = getSWebViewValue(control);
        } else if (control instanceof RSSReaderButton) {
            final SValue value = new SValue(control.getControlId());
            value.setTextValue(((RSSReaderButton) control).getUrl());
            outValue = value;
        } else if (control instanceof PhotoInput || control instanceof DrawingInput) {
            final SImageValue result = SImageValue.createEmpty();
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof LocationInput) {
            final SLocationValue result = SLocationValue.createEmpty();
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof VideoButton) {
            final SValue result = SValue.createEmpty();
            result.setControlId(control.getControlId());
            result.setTextValue(((VideoButton) control).getYoutubeId());
            outValue = result;
        } else if (control instanceof DSCalculatedField) {
            final SValue result = getDSFieldNewValue((DSCalculatedField) control);
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof CalculatedField) {
            SValue result;
            if (((CalculatedField) control).getFieldType() == DataType.TIME ||
                    ((CalculatedField) control).getFieldType() == DataType.DATE ||
                    ((CalculatedField) control).getFieldType() == DataType.DATETIME) {
                final SCalendarValue calendarValue = SCalendarValue.createEmpty();
                calendarValue.setFormat(((CalculatedField) control).getFieldType());
                result = calendarValue;
            } else {
                result = SValueFactory.createEmpty(((CalculatedField) control).getFieldType());
            }
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof DocumentUploadInput) {
            final SDocumentValue result = SPdfFormValue.createEmpty();
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof UniversalForm && ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
            final UniversalForm formControl = (UniversalForm) control;
            final SFormValue result = new SFormValue(control.getControlId());
            FormAction dsAction = formControl.getDataSourceAction();
            // Without a data source action, or with a submission type other than UPDATE or ADD,
            // the mode is left at whatever SFormValue starts with.
            if (dsAction != null) {
                // mode 2 is update, mode 1 is insert
                switch (dsAction.getSubmissionType()) {
                    case UPDATE:
                        result.setMode(2);
                        break;
                    case ADD:
                        result.setMode(1);
                        break;
                }
            }
            outValue = result;
        } else if (control instanceof PDFButton) {
            final SPdfButtonValue pdfButtonValue = new SPdfButtonValue(control.getControlId());

            pdfButtonValue.setControlId(control.getControlId());
            pdfButtonValue.setTextValue(control.getLabel());
            pdfButtonValue.setPath(control.getImageUrl());

            // The value is empty only when both the path and the text are null or "". For example,
            // path "" with label "Open" is not empty, and path null with label "" is empty.
            final boolean isValueEmpty = ((pdfButtonValue.getPath() == null || pdfButtonValue.getPath().isEmpty()) && (pdfButtonValue.getTextValue() == null || pdfButtonValue.getTextValue().isEmpty()));
            pdfButtonValue.setEmpty(isValueEmpty);
            outValue = pdfButtonValue;
        } else if (control instanceof FileUploadInput) {
            final FileUploadInput fileUploadInput = (FileUploadInput) control;
            final SDataUploadValue dataUploadValue = new SDataUploadValue(fileUploadInput.getControlId());

            dataUploadValue.setControlId(fileUploadInput.getControlId());
            dataUploadValue.setTextValue(fileUploadInput.getLabel());
            dataUploadValue.setPath(fileUploadInput.getImageUrl());
            dataUploadValue.setDocumentType(fileUploadInput.getDocumentType());
            dataUploadValue.setAddType(fileUploadInput.getAddType());

            final boolean isValueEmpty = ((dataUploadValue.getPath() == null || dataUploadValue.getPath().isEmpty()) && (dataUploadValue.getTextValue() == null || dataUploadValue.getTextValue().isEmpty()));
            dataUploadValue.setEmpty(isValueEmpty);
            outValue = dataUploadValue;

        } else if (ControlType.BUTTON_IMAGE.equals(control.getControlType()) || ControlType.BUTTON_TEXT.equals(control.getControlType())) {
            final SImageValue value = new SImageValue();
            value.setControlId(control.getControlId());
            value.setTextValue(control.getLabel());
            value.setPath(control.getImageUrl());
            value.setEmpty((value.getPath() == null || value.getPath().isEmpty()) && (value.getTextValue() == null || value.getTextValue().isEmpty()));
            outValue = value;
        }


        // The enabling step runs only on values built here. Values taken from a data source or a
        // default keep their own enabled state.
        if (outValue != null) {
            final Formula enablingFormula = control.getEnablingFormula();
            // When there is no enabling formula, setEnabled is never called and the value's
            // initial state stays. With a formula, the value is enabled when the formula text is
            // empty or isInverted is true.
            if (enablingFormula != null) {
                outValue.setEnabled(StringUtils.isEmpty(enablingFormula.getFormula()) || enablingFormula.isInverted());
            }

            // For calculated fields, a hidden field is also disabled. For example, enabled true
            // and isVisible false gives false.
            if (control instanceof CalculatedField) {
                outValue.setEnabled(outValue.isEnabled() && ((CalculatedField) control).isVisible());
            }
        }

        return outValue;
    }

    /**
     * Only NUMBER maps to a numeric value; every other DataType yields a plain empty SValue. A
     * null dataType throws NullPointerException from the enum switch.
     */
    private static SValue createEmpty(DataType dataType) {
        SValue value;
        switch (dataType) {
            case NUMBER:
                value = SNumericValue.createEmpty();
                break;
            default:
                value = SValue.createEmpty();
        }
        return value;
    }

    /**
     * Picks the value in a fixed order: the data source value if it is non-null, then the default,
     * and only then a new value from createNewSValue. The result can still be null when
     * createNewSValue handles nothing for the control.
     */
    private static SValue valueResolver(SValue defaultValue, SValue dataSourceValue, Control control) {

        SValue result = dataSourceValue;

        if (result == null) {
            result = defaultValue;
        }

        if (result == null) {
            result = createNewSValue(control);
        }
        return result;
    }

    /**
     * Public because createControlValue reuses it when splitting stored choice text. For lists
     * whose choices come from a data source, the value gets an empty, non-null list of data source
     * items in place of whatever createEmpty leaves.
     */
    public static SListValue getSListValue(Control norranexButton) {
        SListValue listValue = SListValue.createEmpty();
        listValue.setControlId(norranexButton.getControlId());
        if (norranexButton instanceof MultipleChoiceList) {
            if (((MultipleChoiceList) norranexButton).getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
                listValue.setDataSourceItems(new ArrayList<>());
            }
        }
        return listValue;
    }

    /**
     * Chooses the empty value class from the data source field type string. The string must be
     * non-null, because a switch on a null String throws NullPointerException.
     */
    public static SValue getDSFieldNewValue(DSCalculatedField dsCalculatedField) {
        SValue result;

        String fieldType = dsCalculatedField.getDsFieldType();

        switch (fieldType) {
            case "text":
            case "address":
                result = SValue.createEmpty();
                break;

            case "boolean":
                result = SBooleanValue.createEmpty();
                break;

            case "image":
                result = SImageValue.createEmpty();
                break;

            case "numeric":
                result = SNumericValue.createEmpty();
                break;

            // All three calendar kinds take their format from getFieldType on the control, not
            // from the string that matched the case.
            case "datetime":
            case "date":
            case "time":
                final SCalendarValue calendarValue = SCalendarValue.createEmpty();
                calendarValue.setFormat(dsCalculatedField.getFieldType());
                result = calendarValue;
                break;

            case "location":
                result = SLocationValue.createEmpty();
                break;

            case "audio":
                result = SAudioValue.createEmpty();
                break;

            case "video":
                result = SVideoValue.createEmpty();
                break;

            case "datasourceitem":
                result = new SCalculatedFieldValue();
                break;

            // Unknown type strings still return a plain SValue, so callers always receive a
            // non-null value, and an error is logged with the control id.
            default:
                result = new SValue();
                Log.e(TAG, "DS field " + dsCalculatedField.getControlId() + " with unknown data type");
                break;
        }
        return result;
    }

    /**
     * Convenience overload with no parent form value. The parent is passed through unchanged to
     * the recursive row building for table inputs.
     */
    public static SValue createControlValue(final Control control, final DatasourceItem item) {
        return createControlValue(control, item, null);
    }

    /**
     * Entry point for building a control's value from a data source row. Each branch reads the
     * fields its control kind needs, and most then go through valueResolver. The PDF form, framed
     * form, PDF button and scanner branches return their own value directly, so they never use the
     * default or the enabling logic in createNewSValue. A null item is accepted by the branches
     * that check for it; for the others, the behaviour depends on DataSourceUtils.
     */
    public static SValue createControlValue(Control control, DatasourceItem item, SFormValue parentValue) {

        // The default is computed up front for every control, even though it is non-null only for
        // a location input with its default flag on.
        SValue defaultValue = getControlDefaultValue(control);
        SValue result;

        // Tested first, so a form input with auto-fill switched off ignores the item entirely,
        // whatever other branch it would match.
        if (control instanceof FormInput && !((FormInput) control).isEnableAutoFill()) {
            result = valueResolver(defaultValue, null, control);

        } else if (control instanceof TextInput ||
                control instanceof BooleanInput ||
                control instanceof DatetimeInput ||
                control instanceof Image ||
                control instanceof PhotoInput ||
                control instanceof DrawingInput ||
                control instanceof AudioInput ||
                control instanceof RadioGroup ||
                control instanceof AddressInput) {
            // Generic lookup of the field bound to the control. The CountInput and AddressInput
            // branches below then replace the lookup result with their own value type.
            SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);

            // A CountInput can reach this point only if it also matches one of the types listed
            // above. It always yields a count value, so valueResolver never falls back to the
            // default or to createNewSValue.
            if (control instanceof CountInput) {
                SCountValue newValue = new SCountValue();

                // With data present, the stored text and the item's primary key are kept. Without
                // data, the text is the minimum value; for example, minValue 0 gives "0".
                if (valueFromDatasourceItem != null) {
                    newValue.setTextValue(valueFromDatasourceItem.getTextValue());
                    newValue.setDSItemPrimaryKey(item.getPrimaryKey());
                } else {
                    final CountInput countInput = (CountInput) control;
                    newValue.setTextValue(String.valueOf(countInput.getMinValue()));
                }

                valueFromDatasourceItem = newValue;

            } else if (control instanceof AddressInput) {
                SAddressInputValue newValue = new SAddressInputValue(control.getControlId());
                if (valueFromDatasourceItem != null) {

                    // Address parts are read from the item's raw values under fixed keys, and each
                    // is cast straight to String. This runs only when the generic lookup found a
                    // value.
                    final SAddressInputValue.Address address = new SAddressInputValue.Address()
                            .setline1((String) item.getRawValues().get("AddressLine1"))
                            .setline2((String) item.getRawValues().get("AddressLine2"))
                            .setCity((String) item.getRawValues().get("AddressCity"))
                            .setState((String) item.getRawValues().get("AddressState"))
                            .setCountry((String) item.getRawValues().get("AddressCountry"))
                            .setZip((String) item.getRawValues().get("AddressZip"));

                    newValue.setAddress(address);
                }

                valueFromDatasourceItem = newValue;
            }

            // The control id is put on the value, because the lookup result is not assumed to
            // carry this control's id.
            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem.setControlId(control.getControlId());
            }

            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof CodeInput) {
            SValue valueFromDatasourceItem = DataSourceUtils.getCodeValueFromDatasourceItem((CodeInput) control, item);
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof DocumentUploadInput) {
            SValue valueFromDatasourceItem = DataSourceUtils.getDocumentValueFromDataSource((DocumentUploadInput) control, item);
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof AudioPlayer) {
            // An audio player's value comes from its media field id. The found value is replaced
            // by clone called with the control's id, not renamed with setControlId.
            SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDSByFiledId(item, ((AudioPlayer) control).getMediaFieldId());
            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem = valueFromDatasourceItem.clone(control.getControlId());
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof VideoPlayer) {
            // The data source value for a video player comes from DataSourceUtils, then the
            // resolved value is patched from the control's settings.
            SValue valueFromDatasourceItem = DataSourceUtils.getVideoValueFromDatasourceItem((VideoPlayer) control, item);
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
            // When no media field is bound, the configured media URL is written into the resolved
            // value, which is cast to SVideoValue. The thumbnail is handled the same way just
            // below.
            if (StringUtils.isEmpty(((VideoPlayer) control).getMediaFieldId())) {
                ((SVideoValue) result).setPath(((VideoPlayer) control).getMediaUrl());
            }
            if (StringUtils.isEmpty(((VideoPlayer) control).getThumbnailFieldId())) {
                ((SVideoValue) result).setThumbnail(((VideoPlayer) control).getThumbnailUrl());
            }
        } else if (control instanceof VideoInput) {
            SValue valueFromDatasourceItem = DataSourceUtils.getVideoValueFromDatasourceItem((VideoInput) control, item);
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof ChartControl) {
            SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem.setControlId(control.getControlId());
            }
            // Chart values never use the default; with no data they come from createNewSValue as
            // an empty chart.
            result = valueResolver(null, valueFromDatasourceItem, control);
        } else if (control instanceof LocationInput) {
            // The lookup result is cast straight to SLocationValue, so the field bound to a
            // location input must yield a location value or null.
            SLocationValue valueFromDatasourceItem = (SLocationValue) DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem.setControlId(control.getControlId());
                final LocationInput locationInput = (LocationInput) control;

                final FieldId addressFieldId = locationInput.getAddressFieldId();
                // The address field and the map image field are each read only when the field id
                // is usable for this item's data source. Each is converted to text with toString,
                // becoming the description and the path.
                if (!addressFieldId.isDontUse(item.getDataSourceId())) {
                    SValue address = DataSourceUtils.getValueFromDSByFiledId(item, addressFieldId.getId());
                    if (address != null) {
                        valueFromDatasourceItem.setDescription(address.toString());
                    }
                }

                final FieldId imageFieldId = locationInput.getMapImageFieldId();
                if (!imageFieldId.isDontUse(item.getDataSourceId())) {
                    SValue image = DataSourceUtils.getValueFromDSByFiledId(item, imageFieldId.getId());
                    if (image != null) {
                        valueFromDatasourceItem.setPath(image.toString());
                    }
                }
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof AbstractTableInput) {
            STableInputValue valueFromDatasourceItem = null;

            // Without an item there are no child rows to load, and the table comes from
            // createNewSValue as an empty table.
            if (item != null) {
                try {
                    final AbstractTableInput tableInput = (AbstractTableInput) control;
                    final List<Control> tableControls = tableInput.getControls();

                    // Child rows are read with a synchronous select built from the parent item and
                    // the table's data source id. The calling thread waits for the query to
                    // finish.
                    SelectDataQuery selectDataQuery = DataSourceUtils.composeChildDataSourceSelectQuery(item, tableInput.getDataSourceId());
                    DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(selectDataQuery);
                    valueFromDatasourceItem = new STableInputValue(tableInput.getControlId());
                    for (DatasourceItem rowItem : selectResult.getItems()) {
                        // Rows flagged as deleted are skipped, so they never show up as table
                        // rows.
                        if (!rowItem.isNorranexIsDeleted()) {
                            SFormValue rowValue = new SFormValue(tableInput.getControlId());

                            for (Control tableControl : tableControls) {
                                // Each cell is built by calling this method again with the row's
                                // item. Cells for which no value can be built are left out of the
                                // row.
                                final SValue controlValue = createControlValue(tableControl, rowItem, parentValue);
                                if (controlValue != null) {
                                    controlValue.setControlId(tableControl.getControlId());
                                    rowValue.addControlValue(controlValue);
                                }
                            }
                            rowValue.setDatasourceItem(rowItem);
                            valueFromDatasourceItem.add(rowValue);
                        }
                    }

                    // Calculated columns are recomputed only after all rows are in place, since a
                    // formula may depend on other cells or rows.
                    TableUtils.fullRecalculateTableRows(valueFromDatasourceItem, tableInput);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof MultipleChoiceList) {
            MultipleChoiceList multipleChoiceList = (MultipleChoiceList) control;
            SListValue valueFromDatasourceItem = null;
            // Multiple choice answers are stored as one comma-separated string and split back into
            // a list. For example, "a, b,,c " gives [a, b, c], because parts are trimmed and empty
            // parts dropped.
            SValue valueTextFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (valueTextFromDatasourceItem != null) {
                String textValue = valueTextFromDatasourceItem.getTextValue();
                // Empty or missing text leaves the list value null, so valueResolver falls back to
                // the default and then to an empty list from createNewSValue.
                if (StringUtils.isNotEmpty(textValue)) {
                    valueFromDatasourceItem = getSListValue(multipleChoiceList);
                    List<String> data = Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(textValue));
                    valueFromDatasourceItem.setData(data);
                    valueFromDatasourceItem.setEmpty(false);
                }
            }

            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof Label || control instanceof AdvancedLabel) {
            SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem.setControlId(control.getControlId());
            }

            // Labels show text, so a location read from the data source is turned into a plain
            // text value through its toString.
            if (valueFromDatasourceItem instanceof SLocationValue) {
                final SLocationValue sLocationValue = (SLocationValue) valueFromDatasourceItem;
                SValue sValue = new SValue(control.getControlId());
                sValue.setTextValue(sLocationValue.toString());
                valueFromDatasourceItem = sValue;
            }

            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof VideoButton) {
            SValue valueFromDatasourceItem = null;
            // The video field is read only with an item present and a field that is in use. The
            // stored URL is reduced to a video id with VideoButton.getVideoIdFromUrl, matching the
            // id that createNewSValue takes from the control.
            if (item != null && !((VideoButton) control).getFieldId().isDontUse()) {
                valueFromDatasourceItem = DataSourceUtils.getValueFromDSByFiledId(item, ((VideoButton) control).getFieldId().getId());
                if (valueFromDatasourceItem != null) {
                    valueFromDatasourceItem.setControlId(control.getControlId());
                    valueFromDatasourceItem.setTextValue(VideoButton.getVideoIdFromUrl(valueFromDatasourceItem.getTextValue()));
                }
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof PDFViewerControl) {
            // A PDF viewer becomes a web view value only when the data source supplies a value,
            // whose text becomes the URL. Otherwise valueResolver builds one from the control's
            // static URL.
            SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            SWebViewValue sWebViewValue = null;
            if (valueFromDatasourceItem != null) {
                sWebViewValue = new SWebViewValue(control.getControlId());
                sWebViewValue.setPDFViewer(true);
                sWebViewValue.setUrl(valueFromDatasourceItem.getTextValue());
            }
            result = valueResolver(defaultValue, sWebViewValue, control);
        } else if (control instanceof BrowserButton) {
            final BrowserButton browserButton = (BrowserButton) control;

            SWebViewValue sWebViewValue = null;
            // The URL and HTML are read from their own fields. A web view value is built when
            // either one is present, and the zip, code source, index path and tab settings are
            // always copied from the button.
            final SValue valueUrl = DataSourceUtils.getValueFromDSByFiledId(item, browserButton.getUrlFieldId());
            final SValue valueHTML = DataSourceUtils.getValueFromDSByFiledId(item, browserButton.getHtmlFieldId());
            if (valueHTML != null || valueUrl != null) {
                sWebViewValue = new SWebViewValue(control.getControlId());
                if (valueHTML != null) {
                    sWebViewValue.setHtml(valueHTML.getTextValue());
                }

                if (valueUrl != null) {
                    sWebViewValue.setUrl(valueUrl.getTextValue());
                }

                sWebViewValue.setZipFileUrl(browserButton.getZipFileUrl());
                sWebViewValue.setCodeSource(browserButton.getCodeSource());
                sWebViewValue.setIndexPath(browserButton.getIndexPath());
                sWebViewValue.setNewWebTab(browserButton.isNewWebTab());
            }
            result = valueResolver(null, sWebViewValue, control);
        } else if (control instanceof MapButton) {
            MapButton mapButton = (MapButton) control;
            // The location field result is cast straight to SLocationValue. When it is present,
            // the pin field text becomes its description.
            final SLocationValue valueLocation = (SLocationValue) DataSourceUtils.getValueFromDSByFiledId(item, mapButton.getLocationFieldId());

            final SLocationListValue value;
            if (valueLocation != null) {
                final SValue valueText = DataSourceUtils.getValueFromDSByFiledId(item, mapButton.getPinFieldId());
                if (valueText != null) {
                    valueLocation.setDescription(valueText.getTextValue());
                }

                value = new SLocationListValue(control.getControlId());
                List<SLocationValue> sLocationValues = new ArrayList<>();
                sLocationValues.add(valueLocation);
                value.setData(sLocationValues);
            } else {
                value = new SLocationListValue(control.getControlId());
                List<SLocationValue> sLocationValues = new ArrayList<>();
                sLocationValues.add(mapButton.getLocation());
                value.setData(sLocationValues);
            }
            result = valueResolver(null, value, control);

        } else if (control instanceof PdfFormControl) {
            final PdfFormControl formControl = (PdfFormControl) control;
            final SPdfFormValue value = new SPdfFormValue();
            value.setControlId(control.getControlId());
            // The PDF path is taken from the URL field only when that field id is not blank and an
            // item is present. A missing field value gives a null path, not the template. Without
            // an item or field id, the configured form template is used.
            if (StringUtils.isNotBlank(formControl.getPdfUrlFieldId()) && item != null) {
                final SValue pdfUrlValue = DataSourceUtils.getValueFromDSByFiledId(item, formControl.getPdfUrlFieldId());
                value.setPath(pdfUrlValue != null ? pdfUrlValue.getTextValue() : null);
            } else {
                value.setPath(formControl.getPdfFormTemplate());
            }


            // The whole item, which may be null, is attached so the PDF form can read more fields
            // later.
            value.setDataSourceItem(item);

            result = value;

        } else if (control instanceof UniversalForm && ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
            final UniversalForm formControl = (UniversalForm) control;
            final SFormValue formValue = new SFormValue(control.getControlId());

            formValue.setDatasourceItem(DatasourceItem.createEmpty());
            formValue.getDatasourceItem().setParentItem(item);
            FormAction dsAction = formControl.getDataSourceAction();
            // Same mode mapping as in createNewSValue: UPDATE gives 2 and ADD gives 1, while any
            // other type leaves the mode unset.
            if (dsAction != null) {
                // mode 2 is update, mode 1 is insert
                switch (dsAction.getSubmissionType()) {
                    case UPDATE:
                        formValue.setMode(2);
                        break;
                    case ADD:
                        formValue.setMode(1);
                        break;
                }
            }

            result = formValue;
        } else if (control instanceof PDFButton) {
            final SPdfButtonValue value = new SPdfButtonValue(control.getControlId());

            // The PDF URL comes from the bound field when an item exists and the field is in use;
            // otherwise the button's static URL is used. Unlike createNewSValue, the caption here
            // is the control title, and two image URLs are kept, one for before and one for after
            // loading.
            if (item != null && !((PDFButton) control).getFieldId().isDontUse()) {
                final SValue pdfUrlValue = DataSourceUtils.getValueFromDSByFiledId(item, ((PDFButton) control).getFieldId().getId());
                value.setPdfUrl(pdfUrlValue != null ? pdfUrlValue.getTextValue() : null);
            } else {
                value.setPdfUrl(((PDFButton) control).getUrl());
            }
            value.setPath(control.getImageUrl());
            value.setTextValue(control.getTitle());
            value.setNotLoadedImageUrl(control.getImageUrl());
            value.setLoadedImageUrl(((PDFButton) control).getImageUrl2());

            result = value;
        } else if (control instanceof ScannerDetailControl) {

            // The scanner detail value is built entirely from the control's settings, with the QR
            // code content and camera choice copied in. The item is not read, and the actions flag
            // is always set to false.
            final SScannerDetailValue scannerDetailValue = new SScannerDetailValue();

            scannerDetailValue.setControlId(control.getControlId());
            scannerDetailValue.setContent(((ScannerDetailControl) control).getQrCodeContent());
            scannerDetailValue.setUseFrontCamera(((ScannerDetailControl) control).isUseFrontCamera());
            scannerDetailValue.setNotShowActions(false);

            result = scannerDetailValue;
        } else {
            // Any control without a data source binding gets its value from createNewSValue, or
            // null if that method has no branch for it.
            result = valueResolver(null, null, control);
        }
        return result;
    }
}
