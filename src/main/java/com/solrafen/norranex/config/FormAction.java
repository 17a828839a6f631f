/*
 * Describes one action a form performs and builds it from a JSON config object. getFromJsonObject
 * assigns a value from Utils.guid(), reads actionType, then fills only the fields that type uses:
 * request settings for server requests, data source settings for the two data source types, and a
 * rename of network drivers to email. The private readers turn missing keys into "", false or -1.
 * equals and hashCode compare the request, data source and command fields but not guid,
 * multipleAdding, autoFillData or fillFormFrom, and removeDoubleAction depends on that comparison
 * to drop repeats.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonObject;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.Utils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormAction implements Serializable {

	private static final long serialVersionUID = 258;

	private static String TAG = FormAction.class.getSimpleName();

	public static final String ACTION_TYPE_SERVER = "serverRequest";
	public static final String ACTION_TYPE_PAYMENT = "submitPayment";
	public static final String ACTION_TYPE_LOGIN = "submitLogin";

	public static final String ACTION_TYPE_SIGN_UP = "submitSignUp";
	public static final String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";
	public static final String ACTION_TYPE_EMAIL = "email";
	public static final String ACTION_TYPE_ADD_CARD = "submitAddCard";
	public static final String ACTION_TYPE_EDIT_CARD = "submitEditCard";
	public static final String ACTION_TYPE_SECOND_DATA_SOURCE = "submitToSecondaryDatasource";
	public static final String ACTION_TYPE_DATA_SOURCE = "submitByDatasource";
	public static final String METHOD_TYPE_POST = "POST";
	public static final String METHOD_TYPE_GET = "GET";
	public static final String RESPONSE_TYPE_HTML = "html";
	public static final String RESPONSE_TYPE_URL = "url";
	public static final String RESPONSE_TYPE_MESSAGE = "message";
	public static final String RESPONSE_TYPE_STATUS = "status";
	public static final String REQUEST_PARAMETER_TYPE_DICTIONARY = "Name/value pairs";
	public static final String REQUEST_PARAMETER_TYPE_JSON = "JSON";
	/**
	 * Holds one of the ACTION_TYPE_ values in normal use; equals and hashCode dereference it
	 * directly, so it must stay non-null.
	 */
	private String actionType = "";
	/** Method of request */
	private String methodType = "";
	/**
	 * Type of response data, one of: html, url, message, status
	 */
	private String responseType = "";
	/** URL for request */
	private String url = "";

	private String guid;

	private boolean multipleAdding;
	@Deprecated
	private boolean autoFillData;

	//settings for Data Source
	private DataSourceEnums.SubmissionType submissionType;
	private AggregateFunction aggregateFunction;
	private DataSourceEnums.FillFormFrom fillFormFrom;

	/**
	 * Format of the parameters
	 */
	private String parametersFormat = REQUEST_PARAMETER_TYPE_DICTIONARY;
	// DataSource ID for action data
	private int dataSourceId;
	private boolean isSubmit;
	private String command;


	public FormAction() {
	}

	public FormAction(String actionType) {
		this.actionType = actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public String getMethodType() {
		return methodType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public boolean isMultipleAdding() {
		return multipleAdding;
	}

	public void setMultipleAdding(boolean multipleAdding) {
		this.multipleAdding = multipleAdding;
	}

	@Deprecated
	public boolean isAutoFillData() {
		return autoFillData;
	}

	@Deprecated
	public void setAutoFillData(boolean autoFillData) {
		this.autoFillData = autoFillData;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Get the parsing format of the parameters
	 */
	public String getParametersFormat() {
		return parametersFormat;
	}

	/**
	 * Set the parsing format of the parameters
	 */
	public void setParametersFormat(String parametersFormat) {
		this.parametersFormat = parametersFormat;
	}

	/**
	 * Action types without a case, such as payment or login, come back with only guid and
	 * actionType set. getFieldOfJson never returns null, so an absent actionType becomes "" and
	 * matches no case instead of failing the switch.
	 */
	public static FormAction getFromJsonObject(JsonObject jsonObject) {
		FormAction formAction = new FormAction();
		// The guid is left out of equals, so two actions parsed from identical JSON still compare
		// equal despite their different guids.
		formAction.setGuid(Utils.guid());
		String actionType = getFieldOfJson(jsonObject, "actionType");
		formAction.setActionType(actionType);
		switch (formAction.getActionType()) {
			case ACTION_TYPE_SERVER:
				formAction.setMethodType(getFieldOfJson(jsonObject, "methodType"));
				formAction.setResponseType(getFieldOfJson(jsonObject, "responseType"));
				formAction.setUrl(getFieldOfJson(jsonObject, "url"));
				formAction.setParametersFormat(parsePropertiesFormat(jsonObject));
				break;
			case ACTION_TYPE_DATA_SOURCE:
			case ACTION_TYPE_SECOND_DATA_SOURCE:
				// A flag counts as set only when its value reads as the integer 1. If
				// useDataSources is 1 but dataSourceId is missing, the id becomes -1; if the flag
				// is absent or 0, the id keeps its default 0.
				if (getBooleanFieldOfJson(jsonObject, "useDataSources")) {
					formAction.setDataSourceId(getIntegerFieldOfJson(jsonObject, "dataSourceId"));
				}
				// Both values stay false unless addToDatasource is 1, even when they are present
				// in the JSON.
				if (getBooleanFieldOfJson(jsonObject, "addToDatasource")) {
					formAction.setMultipleAdding(getBooleanFieldOfJson(jsonObject, "multipleAdding"));
					formAction.setAutoFillData(getBooleanFieldOfJson(jsonObject, "autoFillData"));
				}
				// command stays null unless useCommandMode is 1, and a missing command key yields
				// "", so isUseCommandMode reports false in both cases.
				if (getBooleanFieldOfJson(jsonObject, "useCommandMode")) {
					formAction.setCommand(getFieldOfJson(jsonObject, "command"));
				}
				// These three keys are read for every data source action; a missing key passes ""
				// to fromValue or fromString, and those classes decide what that input maps to.
				String submissionType = getFieldOfJson(jsonObject, "submissionType");
				String fillFormType = getFieldOfJson(jsonObject, "fillFormFrom");
				String aggregateFunction = getFieldOfJson(jsonObject, "aggregateFunction");
				formAction.setSubmissionType(DataSourceEnums.SubmissionType.fromValue(submissionType));
				formAction.setFillFormFrom(DataSourceEnums.FillFormFrom.fromValue(fillFormType));
				formAction.setAggregateFunction(AggregateFunction.fromString(aggregateFunction));
				break;
			// An object returned from here never carries the networkDrivers type, because it is
			// stored as an email action.
			case ACTION_TYPE_NETWORK_DRIVERS:
				formAction.setActionType(ACTION_TYPE_EMAIL);
				break;
		}
		return formAction;
	}

	/**
	 * Only the exact string "JSON" selects the JSON format; every other value, including a missing
	 * key, yields REQUEST_PARAMETER_TYPE_DICTIONARY.
	 */
	private static String parsePropertiesFormat(JsonObject jsonObject) {
		String parametersFormat = getFieldOfJson(jsonObject, "parametersFormat");
		return REQUEST_PARAMETER_TYPE_JSON.equals(parametersFormat) ? REQUEST_PARAMETER_TYPE_JSON
				: REQUEST_PARAMETER_TYPE_DICTIONARY.equals(parametersFormat) ? REQUEST_PARAMETER_TYPE_DICTIONARY
				: REQUEST_PARAMETER_TYPE_DICTIONARY;
	}

	/**
	 * Returns "" only when the key is absent; a key holding JSON null is not null here and still
	 * reaches getAsString.
	 */
	private static String getFieldOfJson(JsonObject jsonObject, String field) {
		return jsonObject.get(field) != null ? jsonObject.get(field).getAsString() : "";
	}

	/**
	 * True only for a value that getAsInt reads as 1, so 0, 2 and an absent key all give false.
	 */
	private static boolean getBooleanFieldOfJson(JsonObject jsonObject, String field) {
		if (jsonObject.get(field) != null) {
			return (jsonObject.get(field).getAsInt() == 1);
		} else {
			return false;
		}
	}
	
	/**
	 * -1 marks an absent key, distinct from the field default 0.
	 */
	private static int getIntegerFieldOfJson(JsonObject jsonObject, String field) {
		return jsonObject.get(field) != null ? jsonObject.get(field).getAsInt() : -1;
	}

	/**
	 * Removes later duplicates in place through the iterator, keeping each first occurrence and
	 * the list's order. With [A, B, C] where C equals A, the list becomes [A, B]. The list must
	 * support Iterator.remove, and every action needs a non-null actionType because hashing reads
	 * it.
	 */
	public static void removeDoubleAction(List<FormAction> actions) {
		HashSet<FormAction> connection = new HashSet<>();
		for (Iterator<FormAction> iterator = actions.iterator(); iterator.hasNext();) {
			FormAction action = iterator.next();
			if (connection.contains(action)) {
				iterator.remove();
			} else {
				connection.add(action);
			}
		}
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public DataSourceEnums.SubmissionType getSubmissionType() {
		return submissionType;
	}

	public void setSubmissionType(DataSourceEnums.SubmissionType submissionType) {
		this.submissionType = submissionType;
	}

	public DataSourceEnums.FillFormFrom getFillFormFrom() {
		return fillFormFrom;
	}

	public void setFillFormFrom(DataSourceEnums.FillFormFrom fillFormFrom) {
		this.fillFormFrom = fillFormFrom;
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public void setAggregateFunction(AggregateFunction aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}

	/**
	 * Command mode is derived from the command text rather than stored; null and "" both mean off.
	 */
	public boolean isUseCommandMode() {
		return StringUtils.isNotEmpty(command);
	}

	public boolean isDataSourceAction() {
		return ACTION_TYPE_DATA_SOURCE.equals(actionType) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
	}

	/**
	 * True only for ACTION_TYPE_DATA_SOURCE; the secondary type counts as a data source action but
	 * does not submit to child data sources.
	 */
	public boolean shouldSubmitToChildDataSources() {
		return isDataSourceAction() && !ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass rather than using instanceof means a subclass instance is never equal
		// to a plain FormAction.
		if (o == null || getClass() != o.getClass()) return false;

		FormAction that = (FormAction) o;

		// submissionType is compared by identity, which is enough for enum constants; fillFormFrom
		// takes no part in the comparison.
		return dataSourceId == that.dataSourceId &&
				actionType.equals(that.actionType) &&
				(methodType != null ? methodType.equals(that.methodType) : that.methodType == null) &&
				(responseType != null ? responseType.equals(that.responseType) : that.responseType == null) &&
				(url != null ? url.equals(that.url) : that.url == null) &&
				(parametersFormat != null ? parametersFormat.equals(that.parametersFormat) : that.parametersFormat == null) &&
				(command != null ? command.equals(that.command) : that.command == null) &&
				submissionType == that.submissionType &&
				(aggregateFunction != null ? aggregateFunction.equals(that.aggregateFunction) : that.aggregateFunction == null);
	}

	@Override
	public int hashCode() {
		// Combines the same fields equals compares, mapping each null to 0, so equal actions get
		// equal hashes as the HashSet in removeDoubleAction requires.
		int result = actionType.hashCode();
		result = 31 * result + (methodType != null ? methodType.hashCode() : 0);
		result = 31 * result + (responseType != null ? responseType.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (parametersFormat != null ? parametersFormat.hashCode() : 0);
		result = 31 * result + dataSourceId;
		result = 31 * result + (command != null ? command.hashCode() : 0);
		result = 31 * result + (submissionType != null ? submissionType.hashCode() : 0);
		result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
		return result;
	}
}
