/*
 * Converts data source records into typed form values, and form values back into maps from field
 * id to string for submission. Incoming rows pass through fillDataSourceItem, which separates the
 * system columns from ordinary ones and builds typed values with createSValueForField from each
 * field's declared type. getSValues and the per-control builders then combine one or more mapped
 * fields into a single value for a control. In the other direction, getDatasourceValues and its
 * variants walk the form values, look up each control in the application-wide Config and write
 * strings under the mapped field ids; other helpers build select and update queries, log out of
 * per-user OAuth sources and pick local sources to sync. Many methods read the global Config, so
 * it must be loaded before they run.
 */
package com.solrafen.norranex.database;

import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataMapping;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.HasFieldId;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.LogoutOAuthCommand;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SBooleanValue;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SFileValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SNumericValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;
import com.solrafen.norranex.values.SVideoValue;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class DataSourceUtils {
	private static final String TAG = DataSourceUtils.class.getName();

	/**
	 * Holds only static helpers, so instantiation is blocked.
	 */
	private DataSourceUtils(){
	}

    /**
     * Negative result codes, each naming a different kind of data source failure; ERROR_CUSTOM
     * sits at -100, apart from the consecutive range -1 to -6.
     */
    public static int ERROR_DATASOURCE = -1;
    public static int ERROR_USER_TOKEN_EXPIRED = -2;
    public static int ERROR_RESPONSE_ERROR = -3;
	public static int ERROR_APPCREATOR_TOKEN_EXPIRED = -4;
	public static int ERROR_RESPONSE_PARSING_ERROR = -5;
	public static int ERROR_CUSTOM_CONSUMER_TOKEN_EXPIRED_OR_MISSING = -6;

	public static int ERROR_CUSTOM = -100;

	/**
	 * Collects data sources whose web settings use per-user OAuth, meaning their oAuthMode is
	 * exactly "user". Sources without web settings are skipped. With no Config loaded it returns
	 * an immutable empty list, so callers must not add to the result.
	 */
	private static List<DataSource> getDataSourceWithOAuth(){
		List<DataSource> result = new ArrayList<>();
		final Config config = NorranexApplication.getConfig();
		if (config == null){
			result = Collections.emptyList();
		} else {
			for (final DataSource dataSource : config.getDataSources()){
				if (dataSource.getWebSettings() != null && "user".equals(dataSource.getWebSettings().getoAuthMode())){
					result.add(dataSource);
				}
			}
		}
		return result;
	}

	 /**
	  * Reads an item's value for the field bound to a control. The control's FieldId is resolved
	  * per data source: with an item, getId(dataSourceId) picks that source's mapping; with a null
	  * item the default getId() is used, and getValueFromDSByFiledId then returns null anyway.
	  * Controls that do not implement HasFieldId, and fields marked don't-use for that source,
	  * give null.
	  */
	 public static SValue getValueFromDatasourceItem(DatasourceItem item, Control norranexButton) {

        SValue result = null;
        FieldId fieldId = getDatasourceFieldIdForButton(norranexButton);
        if (fieldId != null) {
	        Integer dataSourceId = item != null ? item.getDataSourceId() : null;
            if (!fieldId.isDontUse(dataSourceId)) {
                String id = dataSourceId != null ? fieldId.getId(dataSourceId) : fieldId.getId();
                result = getValueFromDSByFiledId(item, id);
            }
        }
        return result;
    }

    /**
     * Returns a copy of the stored value rather than the instance the item holds, so edits to the
     * result do not change the item's values map. A blank id or a null item gives null. An id
     * missing from the map is logged and also gives null.
     */
    public static SValue getValueFromDSByFiledId(DatasourceItem item, String fieldId) {

        SValue result = null;
        if (StringUtils.isNotBlank(fieldId) && item != null) {
            Map<String, SValue> fields = item.getValues();
            SValue field = fields.get(fieldId);
            if (field != null) {
                // The clone gets a fresh guid as its id, whereas getSValues passes a control id,
                // so this copy is not tied to any control yet.
                result = field.clone(Utils.guid());
            } else{
				Log.i(TAG, "Field not found: " + fieldId + ". DatasourceId = " + item.getDataSourceId());
			}
        }
        return result;
    }

    /**
     * Fetches the linked source's record for a parent item with a blocking select through
     * DataSourceManager. Any exception is logged and becomes a null result, so callers must handle
     * null as well as an empty result.
     */
    public static DataSourceSelectResult getOneToOneDatasourceItemSync(int linkedDataSourceId, DatasourceItem item,
															  NewNorranexRequestor requestor) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(linkedDataSourceId);
        query.setParentDataSourceItem(item);
        DataSourceSelectResult result = null;
        try {
            result = DataSourceManager.getInstance().selectSync(query);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Gives null when the control is null or has no field binding, because instanceof is false for
     * null.
     */
    public static FieldId getDatasourceFieldIdForButton(Control norranexButton) {

        FieldId result = null;
        if (norranexButton instanceof HasFieldId) {
            HasFieldId button = ((HasFieldId) norranexButton);
            result = button.getFieldId();
        }
        return result;
    }

	/**
	 * Builds a typed value from a raw string, chosen by the data source field type. For most types
	 * the value is flagged empty unless a non-blank string was stored. Boolean uses isNotEmpty, so
	 * a whitespace-only string still counts as set. Unknown types are logged and give null.
	 */
	public static SValue createSValueForField(String fieldType, String fieldName, String itemValue){
		SValue value = null;
		boolean empty = true;

		if ("text".equals(fieldType)){
			SValue textValue = new SValue();
			if (StringUtils.isNotBlank(itemValue)){
				textValue.setTextValue(itemValue);
				empty = false;
			}
			value = textValue;
		} else if ("numeric".equals(fieldType)){
			// The raw string is passed on whether or not it is blank, and emptiness is not set
			// here, because the check after the chain skips SNumericValue.
			value = new SNumericValue();
			((SNumericValue) value).setTextValue(itemValue);
		} else if ("image".equals(fieldType)){
			SImageValue imageValue = new SImageValue();
			if (StringUtils.isNotBlank(itemValue)){
				imageValue.setPath(itemValue);
				empty = false;
			}
			value = imageValue;
		} else if ("audio".equals(fieldType)){
			SAudioValue audioValue = new SAudioValue();
			if (StringUtils.isNotBlank(itemValue)){
				audioValue.setPath(itemValue);
				empty = false;
			}
			value = audioValue;
		} else if ("video".equals(fieldType)){
			SVideoValue videoValue = new SVideoValue();
			if (StringUtils.isNotBlank(itemValue)){
				videoValue.setPath(itemValue);
				empty = false;
			}
			value = videoValue;
		} else if ("location".equals(fieldType)){
			if (StringUtils.isNotBlank(itemValue)){
				try {
					SLocationValue locationValue = new SLocationValue();
					// Two layouts are accepted. "12.5,30.25" splits into two parts that are parsed
					// directly as latitude 12.5 and longitude 30.25. Four parts, such as
					// "12,5,30,25", are read as numbers whose decimal separator was a comma: the
					// parts are rejoined with the locale's separator and parsed with
					// DecimalFormat, which again gives 12.5 and 30.25.
					String[] latlon = itemValue.split(",");
					if (latlon.length == 2){
						locationValue.setLatitude(Double.parseDouble(latlon[0]));
						locationValue.setLongitude(Double.parseDouble(latlon[1]));
					} else if (latlon.length == 4){
						DecimalFormat format = new DecimalFormat();
						char sep = format.getDecimalFormatSymbols().getDecimalSeparator();
						String lat =  latlon[0] + sep + latlon[1];
						lat = lat.trim();
						locationValue.setLatitude(format.parse(lat).doubleValue());
						String lon =  latlon[2] + sep + latlon[3];
						lon = lon.trim();
						locationValue.setLongitude(format.parse(lon).doubleValue());
					}
					// This line is reached for any part count, so three or five parts still give a
					// non-empty value with no coordinates set.
					empty = false;
					value = locationValue;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					value = SLocationValue.createEmpty();
				}
			} else{
				value = SLocationValue.createEmpty();
			}

		} else if ("address".equals(fieldType)){
			SValue textValue = new SValue();
			if (StringUtils.isNotBlank(itemValue)){
				textValue.setTextValue(itemValue);
				empty = false;
			}
			value  = textValue;
		} else if ("boolean".equals(fieldType)){
			SBooleanValue booleanValue = new SBooleanValue();
			if (StringUtils.isNotEmpty(itemValue)) {
				booleanValue.setTextValue(itemValue);
				empty = false;
			}
			value = booleanValue;
		} else if ("datetime".equals(fieldType)){
			SCalendarValue calendarValue = new SCalendarValue();
			// The format tag travels with the value and is what later outgoing conversion passes
			// to formatLocalDateTimeToUTC. The date and time branches below differ from this one
			// only in the tag and in how the value is created.
			calendarValue.setFormat(DataType.DATETIME);
			if (StringUtils.isNotBlank(itemValue)){
				try {
					// On a parse failure the error is logged, no parsed calendar is stored and the
					// value stays flagged empty.
					final Date date = DateTimeUtils.parseUTCStringDate(itemValue, fieldType);
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendarValue.setCalendar(calendar);
					empty = false;
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			value  = calendarValue;
		} else if ("date".equals(fieldType)){
			SCalendarValue calendarValue = SCalendarValue.createEmpty();
			calendarValue.setFormat(DataType.DATE);
			if (StringUtils.isNotBlank(itemValue)){
				try {
					final Date date = DateTimeUtils.parseUTCStringDate(itemValue, fieldType);
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendarValue.setCalendar(calendar);
					empty = false;
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			value  = calendarValue;
		} else if ("time".equals(fieldType)){
			SCalendarValue calendarValue = SCalendarValue.createEmpty();
			calendarValue.setFormat(DataType.TIME);
			if (StringUtils.isNotBlank(itemValue)){
				try {
					final Date date = DateTimeUtils.parseUTCStringDate(itemValue, fieldType);
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendarValue.setCalendar(calendar);
					empty = false;
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			value  = calendarValue;
		} else {
			Log.e(TAG, "Unimplemented type: " + fieldType + " for FieldName: " + fieldName);
		}
		// Emptiness is applied once here, so each branch only has to track it in the local flag.
		if (value != null && !(value instanceof SNumericValue)){
			value.setEmpty(empty);
		}
		return value;
	}

	/**
	 * The pseudo-field "result" has no definition in the data source and is always stored as
	 * non-empty text. Other names are typed by their DataField. A name the source does not define
	 * gives null, and fillDataSourceItem still stores that null under the name.
	 */
	public static SValue getSValueForField(DataSource dataSource, String fieldName, String itemValue){
		SValue value = null;
		if ("result".equals(fieldName)){
			value = SValue.createEmpty();
			value.setTextValue(itemValue);
			value.setEmpty(false);
		} else {
			final DataField dataField = dataSource.getFieldById(fieldName);
			if (dataField != null){
				value = createSValueForField(dataField.getFieldType(), fieldName, itemValue);
			}
		}
		return value;
	}

	/**
	 * Stores a column produced by an aggregate function, typed by what that function reports for
	 * this source. Names not registered as aggregates, or functions that report no type, are
	 * ignored. A null aggregates object is allowed.
	 */
	public static void fillAggregateDataSourceItem(DataSource dataSource, DatasourceItem item,
								   Aggregates aggregates, String fieldName, String itemValue){

		if (aggregates != null && aggregates.getAggregateFunctions().containsKey(fieldName)) {
			String fieldType = aggregates.getAggregateFunctions().get(fieldName).getFieldType(dataSource);
			if (fieldType != null) {
				SValue value = createSValueForField(fieldType, fieldName, itemValue);
				item.getValues().put(fieldName, value);
			}
		}
	}

	/**
	 * Places one column of a fetched row into an item. The four norranex_ system columns set item
	 * properties and are kept out of the typed values map. Every column, system or not, also goes
	 * into the raw values map when both its name and its value are non-null. Ordinary columns are
	 * typed through getSValueForField, so the data source must be non-null for them.
	 */
	public static void fillDataSourceItem(DataSource dataSource, DatasourceItem item,
								   String fieldName, String itemValue) {

		boolean isSystemField = false;
		if ("norranex_userid".equals(fieldName)) {
			String userId = makeUserId(itemValue);
			item.setNorranexUserId(userId);
			isSystemField = true;
		} else if ("norranex_primary_key".equals(fieldName)) {
			item.setNorranexPrimaryKey(itemValue);
			isSystemField = true;
		} else if ("norranex_last_update".equals(fieldName)) {
			try {
				// The expected text carries milliseconds and no zone. A failed parse is logged and
				// the item's last-update date is not set.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
				item.setNorranexLastUpdate(simpleDateFormat.parse(itemValue));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			isSystemField = true;
		} else if ("norranex_is_deleted".equals(fieldName)) {
			// parseBoolean ignores case and treats null or any other text as false, so "TRUE"
			// gives true and "1" gives false.
			item.setNorranexIsDeleted(Boolean.parseBoolean(itemValue));
			isSystemField = true;
		}

		if (fieldName != null && itemValue != null) {
			item.getRawValues().put(fieldName, itemValue);
		}

		if (!isSystemField) {
			SValue value = getSValueForField(dataSource, fieldName, itemValue);
			item.getValues().put(fieldName, value);
		}
	}

	/**
	 * The user id column may hold a JSON array of ids, and the first non-empty element is used, so
	 * ["", "u7"] gives "u7". A value that is not an array, or an array whose elements are all
	 * empty, is returned as received; null stays null.
	 */
	private static String makeUserId(String itemValue){
		String userId = itemValue;
		if (itemValue != null)
		{
			final JsonElement jsonData = new JsonParser().parse(itemValue);
			if (jsonData.isJsonArray())
			{
				final JsonArray jsonArray = jsonData.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); ++i)
				{
					String s = jsonArray.get(i).getAsString();
					if (!s.isEmpty())
					{
						userId = s;
						break;
					}
				}
			}
		}
		return userId;
	}

	/**
	 * A page size of Integer.MAX_VALUE from offset 0 asks for all children in one page, and the
	 * parent item supplies the link.
	 */
	public static SelectDataQuery composeChildDataSourceSelectQuery(DatasourceItem parentItem, int childDataSourceId){
		SelectDataQuery resultQuery = new SelectDataQuery();
		resultQuery.setDataSourceId(childDataSourceId);
		resultQuery.setPageSize(Integer.MAX_VALUE);
		resultQuery.setStart(0);
		resultQuery.setParentDataSourceItem(parentItem);
		return resultQuery;
	}


	/**
	 * Turns a stored record into form values for a set of controls. Mappings are grouped by input
	 * (control) id, so a control fed by several fields yields one combined value. Location, video,
	 * code, multiple-choice and document controls are built by dedicated builders. Any other
	 * control gets a copy of a mapped raw value tagged with its control id. Controls that produce
	 * null are left out, and with no Config the result is an immutable empty list.
	 */
	public static List<SValue> getSValues(final int datasourceId, final List<? extends DataMapping> dataMapping, final Map<String, SValue> rawValues) {

		final Config config = NorranexApplication.getConfig();
		List<SValue> values;
		if (config == null){
			values = Collections.emptyList();
		} else{
			values = new ArrayList<>();
			// ArrayListMultimap keeps duplicates and the order within each key, so for control
			// "c1" mapped to "f1" and then "f2", both field ids are kept in that order.
			final Multimap<String, String> mapping = ArrayListMultimap.create();
			for (final DataMapping mappingData : dataMapping){
				mapping.put(mappingData.getInputFieldId(), mappingData.getFieldId());
			}
			for (final String controlId : mapping.keySet()){
				final Collection<String> mappedFields = mapping.get(controlId);
				final Control control = config.getControlById(controlId);
				SValue result = null;
				if (control instanceof LocationInput){
					result = getsLocationValue(datasourceId, controlId, mappedFields, rawValues);
				} else if (control instanceof VideoInput){
					result = getVideoValue(datasourceId, controlId, mappedFields, rawValues);
				} else if (control instanceof CodeInput){
					result = getCodeValue(datasourceId, controlId, mappedFields, rawValues);
				} else if (control instanceof MultipleChoiceList){
					result = getMultipleChoiceValue(controlId, mappedFields, rawValues);
				} else if (control instanceof DocumentUploadInput){
					final DocumentUploadInput documentUploadInput = (DocumentUploadInput)control;
					result = getDocumentUploadInputValue(datasourceId, documentUploadInput, mappedFields, rawValues);
				} else {
					// When several mapped fields hold values the last one wins: with "f1" and "f2"
					// both present, the result is a copy of "f2".
					for (final String mappedField : mappedFields) {
						final SValue mappedValue = rawValues.get(mappedField);
						if (mappedValue != null) {
							result = mappedValue.clone(controlId);
						}
					}
				}
				if (result != null){
					values.add(result);
				}
			}
		}
		return values;
	}

	/**
	 * A text-typed field supplies the document path and an image-typed field supplies the preview
	 * path. Fields of any other declared type, or with no type found (empty string), are ignored.
	 * An image field is expected to hold an SImageValue, which is what createSValueForField builds
	 * for "image". Missing fields are logged, but the partly filled value is still returned.
	 */
	private static SValue getDocumentUploadInputValue(int datasourceId, DocumentUploadInput control, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		SPdfFormValue result = new SPdfFormValue();
		result.setControlId(control.getControlId());
		for (String mappedField : mappedFields){
			if (rawValues.containsKey(mappedField)){
				String dataType = DataSourceUtils.getDataTypeOfMappedField(datasourceId, mappedField);
				SValue mappedValue = rawValues.get(mappedField);
				switch (dataType){
					case "text":
						result.setPath(mappedValue.getTextValue());
						break;
					case "image":
						result.setPreviewPath(((SImageValue) mappedValue).getPath());
						break;

				}
			} else {
				Log.e(TAG, "Datasource item has no value for DocumentUpload field = <" + mappedField + ">");
			}
		}
		return result;
	}

	/**
	 * Each mapped field is read as comma-separated text: " a, ,b " adds "a" and "b", trimmed and
	 * with empty entries dropped. Several mapped fields are appended in turn to the list value
	 * created for the control. The Config is read without a null check, so callers such as
	 * getSValues must have checked it.
	 */
	private static SValue getMultipleChoiceValue(String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		SListValue result = SValueFactory.getSListValue(NorranexApplication.getConfig().getControlById(controlId));
		for (final String mappedField : mappedFields){
			if (rawValues.containsKey(mappedField)){
				final SValue mappedValue = rawValues.get(mappedField);
				final List<String> data = Lists.newArrayList(Splitter
						.on(',')
						.trimResults()
						.omitEmptyStrings()
						.split(mappedValue.getTextValue()));
				result.getData().addAll(data);
			} else {
				Log.e(TAG, "Datasource item has no value for MultipleChoice field = <" + mappedField + ">");
			}
		}
		return result;
	}

	/**
	 * Resolves the control's URL and image field ids for the item's own data source, then reuses
	 * the document builder on the item's typed values. A null item gives null.
	 */
	public static SValue getDocumentValueFromDataSource(DocumentUploadInput control, DatasourceItem item){

		SValue result = null;
		if (item != null) {
			final Integer dataSourceId = item.getDataSourceId();
			final List<String> mappedField = Arrays.asList(control.getUrlFieldId().getId(dataSourceId), control.getImageFieldId().getId(dataSourceId));
			result = getDocumentUploadInputValue(dataSourceId,	control, mappedField, item.getValues());
		}
		return result;
	}

	/**
	 * Builds the code value from the image and data fields mapped for the item's data source.
	 * Which field fills the path and which fills the text is decided by the fields' declared
	 * types, not by their order.
	 */
	public static SCodeValue getCodeValueFromDatasourceItem(CodeInput control, DatasourceItem item){
		SCodeValue result = null;
		if (item != null){
			final List<String> mappedFields = new ArrayList<>();
			mappedFields.add(control.getCodeImageFieldId().getId(item.getDataSourceId()));
			mappedFields.add(control.getCodeDataFieldId().getId(item.getDataSourceId()));
			result = getCodeValue(item.getDataSourceId(), control.getControlId(), mappedFields, item.getValues());
		}
		return result;
	}

	/**
	 * The media field is resolved per data source, while the thumbnail id is used as a plain field
	 * name for every source.
	 */
	public static SVideoValue getVideoValueFromDatasourceItem(VideoInput control, DatasourceItem item){
		SVideoValue result = null;
		if (item != null){
			final List<String> mappedFields = new ArrayList<>();
			mappedFields.add(control.getFieldId().getId(item.getDataSourceId()));
			mappedFields.add(control.getThumbnailFieldId());
			result = getVideoValue(item.getDataSourceId(), control.getControlId(), mappedFields, item.getValues());
		}
		return result;
	}

	/**
	 * Blank field ids are left out, so a media or thumbnail field that is not configured is
	 * skipped silently instead of being logged as missing.
	 */
	public static SVideoValue getVideoValueFromDatasourceItem(VideoPlayer control, DatasourceItem item){
		SVideoValue result = null;
		if (item != null){
			final List<String> mappedFields = new ArrayList<>();
			if (StringUtils.isNotBlank(control.getMediaFieldId())) {
				mappedFields.add(control.getMediaFieldId());
			}
			if (StringUtils.isNotBlank(control.getThumbnailFieldId())) {
				mappedFields.add(control.getThumbnailFieldId());
			}
			result = getVideoValue(item.getDataSourceId(), control.getControlId(), mappedFields, item.getValues());
		}
		return result;
	}

	/**
	 * A video-typed field supplies the path and also the emptiness flag; an image field supplies
	 * only the thumbnail. If only a thumbnail field is present, emptiness stays at whatever a new
	 * SVideoValue starts with.
	 */
	private static SVideoValue getVideoValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		SVideoValue result = new SVideoValue();
		result.setControlId(controlId);
		for (String mappedField : mappedFields){
			if (rawValues.containsKey(mappedField)){
				String dataType = DataSourceUtils.getDataTypeOfMappedField(datasourceId, mappedField);
				SValue mappedValue = rawValues.get(mappedField);
				switch (dataType){
					case "video":
						result.setPath(((SVideoValue) mappedValue).getPath());
						result.setEmpty(mappedValue.isEmpty());
						break;
					case "image":
						result.setThumbnail(((SImageValue) mappedValue).getPath());
						break;
				}
			} else {
				Log.e(TAG, "Datasource item has no value for Video field = <" + mappedField + ">");
			}
		}
		return result;
	}

	/**
	 * An image-typed field sets the code image path and a text field sets the code's content;
	 * fields of other types are skipped.
	 */
	private static SCodeValue getCodeValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		SCodeValue result = new SCodeValue();
		result.setControlId(controlId);
		for (String mappedField : mappedFields){
			if (rawValues.containsKey(mappedField)){
				String dataType = DataSourceUtils.getDataTypeOfMappedField(datasourceId, mappedField);
				SValue mappedValue = rawValues.get(mappedField);
				switch (dataType){
					case "image":
						result.setPath(((SImageValue) mappedValue).getPath());
						break;
					case "text":
						result.setTextValue(mappedValue.getTextValue());
						break;
				}
			} else {
				Log.e(TAG, "Datasource item has no value for Code field = <" + mappedField + ">");
			}
		}
		return result;
	}

	/**
	 * Combines up to three fields: image gives the map picture, location gives the coordinates and
	 * address gives the description. Whatever is still missing afterwards is filled from the
	 * coordinates held at that point, with a map image URL from LocationUtils for the path and an
	 * address string for the description.
	 */
	private static SLocationValue getsLocationValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		SLocationValue result = new SLocationValue();
		result.setControlId(controlId);
		for (String mappedField : mappedFields){
			if (rawValues.containsKey(mappedField)){
				String dataType = DataSourceUtils.getDataTypeOfMappedField(datasourceId, mappedField);
				SValue mappedValue = rawValues.get(mappedField);
				switch (dataType){
					case "image":
						result.setPath(((SImageValue)mappedValue).getPath());
						break;
					case "location":
						result.setLatitude(((SLocationValue)mappedValue).getLatitude());
						result.setLongitude(((SLocationValue) mappedValue).getLongitude());
						break;
					case "address":
						result.setDescription(mappedValue.getTextValue());
						break;
				}
			} else {
				Log.e(TAG, "Datasource item has no value for Location field = <" + mappedField + ">");
			}
		}
		if (StringUtils.isEmpty(result.getPath())) {
			result.setPath(LocationUtils.getMapImageUrl(result.getLatitude(), result.getLongitude(), result.getControlId()));
		}
		if (StringUtils.isEmpty(result.getDescription())) {
			result.setDescription(LocationUtils.getAddressStringByLocation(result.getLatitude(), result.getLongitude()));
		}
		return result;
	}

	/**
	 * Looks up a field's declared type in the data source definition. An id not defined there
	 * gives "", which matches no case in the callers' switches. Config and the data source must
	 * both exist.
	 */
	private static String getDataTypeOfMappedField(int datasourceId, String filedId){
		String result = "";
		DataSource mappedDataSource = NorranexApplication.getConfig().getDataSourceById(datasourceId);
		for (DataField dataField : mappedDataSource.getFields()){
			if(dataField.getId().equals(filedId)){
				result = dataField.getFieldType();
				break;
			}
		}
		return result;
	}

	/**
	 * Flattens form values into field id to string pairs for writing to a data source. Each
	 * value's control decides which fields are written, each FieldId is resolved for this data
	 * source, and don't-use fields are skipped. The single try around the loop means an exception
	 * on one value stops the remaining ones, but pairs gathered so far are still returned.
	 */
	public static Map<String, String> getDatasourceValues(int dataSourceId, Collection<SValue> values) {

		Config config = NorranexApplication.getConfig();
		Map<String, String> dsValues = new HashMap<>();
		try {
			for (SValue val : values) {
				Control btn = config.getControlById(val.getControlId());
				// This branch does not test the value's class, so a value under a LocationInput
				// must be an SLocationValue. Coordinates are written in toString form, and the
				// address and map image go into their own fields when mapped.
				if (btn instanceof LocationInput) {
					SLocationValue locationValue = (SLocationValue) val;
					LocationInput locationButton = (LocationInput) btn;

					FieldId locationFieldId = locationButton.getLocationFieldId();
					if (!locationFieldId.isDontUse(dataSourceId)) {
						String fieldIdString = locationFieldId.getId(dataSourceId);
						String valStr = locationValue.toString();
						dsValues.put(fieldIdString, valStr);
					}

					FieldId addressFieldId = locationButton.getAddressFieldId();
					if (!addressFieldId.isDontUse(dataSourceId)) {
						String fieldIdString = addressFieldId.getId(dataSourceId);
						String valStr = locationValue.getDescription();
						dsValues.put(fieldIdString, valStr);
					}

					FieldId mapImageFieldId = locationButton.getMapImageFieldId();
					if (!mapImageFieldId.isDontUse(dataSourceId)) {
						String fieldIdString = mapImageFieldId.getId(dataSourceId);
						// A missing map image is written as "", so the field is cleared rather
						// than left out of the map.
						String valStr = "";
						if (locationValue.getPath() != null){
							valStr = locationValue.getPath();
						}
						dsValues.put(fieldIdString, valStr);
					}
				} else if (btn instanceof CodeInput && val instanceof SCodeValue) {
					CodeInput codeInput = (CodeInput) btn;
					SCodeValue codeValue = (SCodeValue) val;
					FieldId codeImageFieldId = codeInput.getCodeImageFieldId();
					if (!codeImageFieldId.isDontUse(dataSourceId)) {
						String fieldIdString = codeImageFieldId.getId(dataSourceId);
						String valStr = "";
						if (codeValue.getPath() != null) {
							valStr = codeValue.getPath();
						}
						dsValues.put(fieldIdString, valStr);
					}
					FieldId codeDataFileId = codeInput.getCodeDataFieldId();
					if (!codeDataFileId.isDontUse(dataSourceId)) {
						String fieldIdString = codeDataFileId.getId(dataSourceId);
						String valStr = codeValue.getTextValue();
						dsValues.put(fieldIdString, valStr);
					}
				} else if (btn instanceof VideoInput && val instanceof SVideoValue) {
					VideoInput videoInput = (VideoInput) btn;
					SVideoValue videoValue = (SVideoValue) val;
					FieldId mediaFieldId = videoInput.getFieldId();

					if (!mediaFieldId.isDontUse(dataSourceId)) {
						String fieldIdString = mediaFieldId.getId(dataSourceId);
						String valStr = "";
						if (videoValue.getPath() != null) {
							valStr = videoValue.getPath();
						}
						dsValues.put(fieldIdString, valStr);
					}

					// The thumbnail id is a plain string, so don't-use is detected by the
					// "_dontuse_" marker instead of isDontUse.
					String thumbnailFieldId = videoInput.getThumbnailFieldId();
					if (StringUtils.isNotBlank(thumbnailFieldId) && !thumbnailFieldId.equals("_dontuse_")) {
						String valStr = "";
						if (videoValue.getThumbnail() != null) {
							valStr = videoValue.getThumbnail();
						}
						dsValues.put(thumbnailFieldId, valStr);
					}
				} else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
					DatetimeInput datetimeInput = (DatetimeInput) btn;
					SCalendarValue calendarValue = (SCalendarValue) val;
					FieldId fieldId = datetimeInput.getFieldId();
					if (!fieldId.isDontUse(dataSourceId)) {
						Calendar calendar = calendarValue.getCalendar();
						String fieldIdString = fieldId.getId(dataSourceId);
						// An empty value, or one without a calendar, writes "" so the stored field
						// is cleared. Otherwise the calendar is formatted to UTC text in the
						// value's own date, time or datetime format.
						if (!calendarValue.isEmpty() && calendar != null) {
							String valStr = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime());
							dsValues.put(fieldIdString, valStr);
						} else {
							dsValues.put(fieldIdString, "");
						}
					}
				} else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) btn).getFieldType()) ||
						DataType.DATE.equals(((CalculatedField) btn).getFieldType()) || DataType.TIME.equals(((CalculatedField) btn).getFieldType()))) {
					CalculatedField calculatedField = (CalculatedField) btn;
					SCalendarValue value = (SCalendarValue)val;
					FieldId fieldId = calculatedField.getFieldId();
					if (!fieldId.isDontUse(dataSourceId) && value.getCalendar() != null) {
						String fieldIdString = fieldId.getId(dataSourceId);
						String valStr = DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(), value.getCalendar().getTime());
						dsValues.put(fieldIdString, valStr);
					}
				} else if (btn instanceof DocumentUploadInput && val instanceof SDocumentValue) {
					DocumentUploadInput documentUploadInput = (DocumentUploadInput)btn;
					SDocumentValue documentValue = (SDocumentValue)val;
					FieldId urlFieldId = documentUploadInput.getUrlFieldId();
					if (!urlFieldId.isDontUse(dataSourceId)) {
						String fieldIdString = urlFieldId.getId(dataSourceId);
						String valStr = "";
						if (documentValue.getPath() != null) {
							valStr = documentValue.getPath();
						}
						dsValues.put(fieldIdString, valStr);
					}
					FieldId thumbnailFieldId = documentUploadInput.getImageFieldId();
					if (!thumbnailFieldId.isDontUse(dataSourceId)) {
						String fieldIdString = thumbnailFieldId.getId(dataSourceId);
						String valStr = "";
						if (documentValue.getPreviewPath() != null) {
							valStr = documentValue.getPreviewPath();
						}
						dsValues.put(fieldIdString, valStr);
					}
				} else if (btn instanceof HasFieldId) {
					HasFieldId btnWithFields = (HasFieldId) btn;
					FieldId fieldId = btnWithFields.getFieldId();
					if (!fieldId.isDontUse(dataSourceId) && !(btn instanceof Label)) {
						String fieldIdString = fieldId.getId(dataSourceId);
						String valStr = val.toString();
						dsValues.put(fieldIdString, valStr);
					}
				} else {
					Log.e(TAG, "No fieldId " + val.getControlId());
				}
			} //for
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return dsValues;
	}

	/**
	 * Maps values onto a table selection's submit fields. Each value goes to the first mapping
	 * whose input id equals its control id, and values with no mapping are dropped. Images write
	 * their path, calendars write UTC text or "" when there is no calendar, and everything else
	 * writes its toString form.
	 */
	public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, Collection<SValue> values) {
		NorranexApplication.getConfig();
		Map<String, String> dsValues = new HashMap<>();
		try {
			for (SValue val : values) {
				for (TableSelectionDataMapping data: control.getFields()) {
					if (data.getInputFieldId().equals(val.getControlId())) {

						if(val instanceof SLocationValue) {
							dsValues.put(data.getSubmitFieldId(), val.toString());
						} else if(val instanceof SImageValue) {
							dsValues.put(data.getSubmitFieldId(),((SImageValue) val).getPath());
						} else if(val instanceof SCalendarValue) {
							Calendar calendar = ((SCalendarValue) val).getCalendar();
							dsValues.put(data.getSubmitFieldId(), calendar != null ? DateTimeUtils.formatLocalDateTimeToUTC(((SCalendarValue) val).getFormat(), calendar.getTime()) : "");
						} else {
							dsValues.put(data.getSubmitFieldId(), val.toString());
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return dsValues;
	}

	/**
	 * True when at least one source uses per-user OAuth; false when no Config is loaded.
	 */
	public static boolean hasDataSourceWithOAuth(){
        return !getDataSourceWithOAuth().isEmpty();
    }

    /**
     * Sends one logout command for each per-user OAuth source, tagged with this device and the
     * current user's id, then clears the data source cache once if any such source exists. Any
     * exception is logged and stops the logouts that remain.
     */
    public static void logoutFromOAuthDataSources(){
        try {
			final List<DataSource> dataSourceWithOAuth = getDataSourceWithOAuth();
			for (final DataSource dataSource : dataSourceWithOAuth){
				final UserLoginInfo currentUserInfo = NorranexApplication.getInstance().getUserInfo();
				final LogoutOAuthCommand command = new LogoutOAuthCommand.Builder<>().setDatasourceId(dataSource.getId())
						.setDeviceId(Utils.getDeviceId()).setUserId(currentUserInfo.getID()).build();
				NewNorranexRequestor.getSharedInstance().doLogout(command, null);
			}
			if (!dataSourceWithOAuth.isEmpty()){
				DataSourceManager.getInstance().clearCache();
			}
        }catch(Exception e){
            Log.e(TAG, "on oAuth logout", e);
        }

    }

	/**
	 * Builds an update that closes a tracking session. It sets active to "False", writes back the
	 * start time the caller gives and sets the stop time to now as UTC datetime text. The where
	 * clause matches deviceId and sessionId joined with AND, so only this device's row for that
	 * session is updated.
	 */
	public static UpdateDataQuery getCloseActiveGeotrackingSessionQuery(final int geoDataSourceId, final String startDate, final String sessionId){
		final UpdateDataQuery result = new UpdateDataQuery();
		result.setDataSourceId(geoDataSourceId);

		final Map<String, String> newValues = new HashMap<>();
		newValues.put("active", "False");
		newValues.put("startTime", startDate);
		newValues.put("stopTime", DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()));
		result.setNewValues(newValues);

		final DataField deviceIdField = new DataField();
		deviceIdField.setId("deviceId");
		final WhereItem whereDeviceIdItem = new WhereItem(deviceIdField, AdvancedSearchCondition.EQUALS, Utils.getDeviceId(), "AND");
		final DataField sessionIdField = new DataField();
		sessionIdField.setId("sessionId");
		final WhereItem whereSessionIdItem = new WhereItem(sessionIdField, AdvancedSearchCondition.EQUALS, sessionId, "AND");
		result.setWhereItems(Arrays.asList(whereDeviceIdItem, whereSessionIdItem));
		return result;
	}

	/**
	 * Extracts data source field values from a filled PDF form. For each mapping in use, the first
	 * PDF field matched by MappedFieldsPredicate supplies one string. That string is written to
	 * the main target field and to every sub-field, converted by each target's field type.
	 * Mappings with no matching PDF field add nothing. When several mappings target the same field
	 * id, the later one in iteration order overwrites.
	 */
	public static Map<String, String> getDatasourceValuesFromPdfForm(PdfFormControl pdfFormControl, SPdfFormValue value) {
		Map<String, PdfFormDataMapping> mappings = pdfFormControl.getPdfFormDataMappings();
		Config config = NorranexApplication.getConfig();
		// The target data source comes from the control's data source action, not from a
		// parameter.
		DataSource ds = config.getDataSourceById(pdfFormControl.getDataSourceAction().getDataSourceId());
		Map<String, String> resultMap = new HashMap<>();

		if (mappings == null)
			Log.w(TAG, "Mapping from PDF fields to DataSource Fields is NULL ");
		else
			for (PdfFormDataMapping mapping : mappings.values()) {

				if (mapping.dontUse())
					continue;

				String inputFieldId = mapping.getInputFieldId();
				String datasourceFieldId = mapping.getFieldId();
				Predicate<PdfField> searchPredicate = new MappedFieldsPredicate(inputFieldId);
				List<PdfField> pdfFormFields = value.getPdfFormFields();
				Collection<PdfField> mappedFields = Collections2.filter(pdfFormFields, searchPredicate);

				if (!mappedFields.isEmpty()) {
					PdfField mappedPdfField = mappedFields.iterator().next();
					List<DataField> mappedDsFields = new ArrayList<>();

					DataField dsField = ds.getFieldById(datasourceFieldId);
					mappedDsFields.add(dsField);
					for (PdfFormDataMapping.SubField subField : mapping.getSubFields()) {
						DataField subDsField = ds.getFieldById(subField.getDsField());
						mappedDsFields.add(subDsField);
					}

					for (DataField mappedDsField : mappedDsFields) {
						// Each target starts from the raw PDF text. Date types are reformatted to
						// UTC. Location and image take the extra "location" or "map_image" values
						// when present. A boolean becomes "true" when the value equals the field's
						// enable value, so value "Yes" with enable value "Yes" gives "true". Other
						// types pass through unchanged.
						String stringValue = mappedPdfField.value;
						String fieldType = mappedDsField.getFieldType();
						switch (fieldType) {
							case "date":
							case "datetime":
							case "time":
								stringValue = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, stringValue);
								break;
							case "location":
								if (mappedPdfField.additionalValues != null && mappedPdfField.additionalValues.containsKey("location"))
									stringValue = mappedPdfField.additionalValues.get("location");
								break;
							case "image":
								if (mappedPdfField.additionalValues != null && mappedPdfField.additionalValues.containsKey("map_image"))
									stringValue = mappedPdfField.additionalValues.get("map_image");
								break;
							case "boolean":
								stringValue = Boolean.toString(mappedPdfField.value.equals(mappedPdfField.enableValue));
								break;
						}
						resultMap.put(mappedDsField.getId(), stringValue);
					}
				}
			}
		return resultMap;
	}

	/**
	 * The current user's id is added after mapping, so it overwrites any norranex_userid that a
	 * control produced. A logged-in user is required.
	 */
	public static Map<String, String> getDatasourceValuesWithUserId(int dataSourceId, Collection<SValue> formValues) {
		Map<String, String> dsValues  = getDatasourceValues(dataSourceId, formValues);

		dsValues.put("norranex_userid", String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()));
		return dsValues;
	}

	/**
	 * Unlike getDatasourceValues, keys here are control names rather than data source field ids,
	 * and every named control is included. Null values and controls without a name are skipped.
	 * Each entry starts from the value's text and is replaced by a type-specific string. An
	 * exception stops the loop but keeps what was gathered.
	 */
	public static Map<String, String> getValuesForCustomCommand(Collection<SValue> values) {
		Config config = NorranexApplication.getConfig();
		Map<String, String> dsValues;
		if (config == null){
			dsValues = Collections.emptyMap();
		} else {
			dsValues = new HashMap<>();
			try {
				for (SValue val : values) {
					if (val != null) {
						Control btn = config.getControlById(val.getControlId());
						if (btn != null && ! StringUtils.isEmpty(btn.getName())) {
						    String key = btn.getName();
							String stringValue = val.getTextValue();
							if (btn instanceof LocationInput) {
								SLocationValue locationValue = (SLocationValue) val;
								stringValue = locationValue.toString();
							} else if (btn instanceof CodeInput && val instanceof SCodeValue) {
								SCodeValue codeValue = (SCodeValue) val;
								if (codeValue.getPath() != null) {
                                    stringValue = codeValue.getPath();
								} else {
									stringValue = "";
								}
							} else if (val instanceof SFileValue){
                                SFileValue fileValue = (SFileValue) val;
                                if (fileValue.getPath() != null) {
                                    stringValue = fileValue.getPath();
                                } else {
                                    stringValue = "";
                                }
                            } else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
								SCalendarValue calendarValue = (SCalendarValue) val;
                                Calendar calendar = calendarValue.getCalendar();
								if (calendar != null) {
                                    stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime());
                                } else {
									stringValue = "";
								}
							} else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) btn).getFieldType()) ||
									DataType.DATE.equals(((CalculatedField) btn).getFieldType()) || DataType.TIME.equals(((CalculatedField) btn).getFieldType()))) {
								CalculatedField calculatedField = (CalculatedField) btn;
								SValue value = val;
								// Without a calendar, the plain text value taken above is kept.
								if (((SCalendarValue) value).getCalendar() != null) {
									stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(), ((SCalendarValue) value).getCalendar().getTime());
								}
							} else {
								stringValue = val.toString();
							}
							dsValues.put(key, stringValue);
						}
					} //if
				} //for
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return dsValues;
	}


	/**
	 * Returns a lazy filtered view: the filter runs on each iteration, so later changes to
	 * alreadySynchronized or to the config's list change what a caller sees. The sources chosen
	 * are local (not remote), copy their data locally and are not yet listed as synchronized.
	 */
	public static Iterable<DataSource> getLocalDataSourcesNeededToSync(final List<Long> alreadySynchronized) {
		final Config config = NorranexApplication.getConfig();
		return (config == null) ? Collections.<DataSource>emptyList() :
				FluentIterable.from(config.getDataSources())
						.filter(new Predicate<DataSource>() {
							@Override
							public boolean apply(DataSource dataSource) {
								return dataSource != null && !dataSource.isRemote() &&
										dataSource.getCommonSettings().isCopyDataAtLocal() && !alreadySynchronized.contains((long)dataSource.getId());
							}
						});
	}

	/**
	 * Uses the key's integer value when it parses, so "42" gives 42 and "-5" gives -5; otherwise
	 * it uses a string hash, so "ab" gives 3105. A numeric key and a text key can therefore
	 * collide, as "3105" and "ab" both give 3105.
	 */
	public static int hashForStringKey(String key){
		int intKey;
		try {
			intKey = Integer.parseInt(key);
		}catch (Exception e){
			intKey = hashCode(key);
		}
		return intKey;
	}

	/**
	 * Uses the same base-31 polynomial as String.hashCode, and overflow wraps silently. For "ab":
	 * h = 97, then 31*97+98 = 3105. A null string gives 0 instead of throwing.
	 */
	private static int hashCode(String string){
		int h = 0;
		if (string != null) {
			for (char ch : string.toCharArray()) {
				h = 31 * h + ch;
			}
		}
		return h;
	}

	/**
	 * Matches PDF fields to a mapping's input id by field name. "signatureField" is a special id
	 * that matches any signature field.
	 */
	private static class MappedFieldsPredicate implements Predicate<PdfField> {
		private String inputFieldId;


		public MappedFieldsPredicate(String inputFieldId) {
			this.inputFieldId = inputFieldId;
		}

		@Override
		public boolean apply(PdfField pdfField) {
			boolean isMapped = false;
			String inputFieldId = this.inputFieldId;
			if ("signatureField".equals(inputFieldId)) {
				isMapped = FieldType.SIGNATURE.equals(pdfField.itemType);
			} else if (pdfField.name != null && pdfField.name.equals(inputFieldId)) {
				isMapped = true;
			}
			// For radio fields, only the option whose value equals its enable value matches.
			// Objects.equal allows either of them to be null.
			if (isMapped && pdfField.itemType == FieldType.RADIO){ //check radio buttons only
				isMapped = Objects.equal(pdfField.enableValue, pdfField.value);
			}
			return isMapped;
		}
	}
}
