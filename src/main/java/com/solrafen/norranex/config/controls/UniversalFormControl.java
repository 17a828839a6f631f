/*
 * Holds the configuration of a form control: display flags, messages, the submit-button label, PDF
 * options, a list of form actions, and two filter holders. The holders are the update-action
 * server filter and the optional auto-fill settings' filter options. Most members are plain
 * accessors for the UniversalForm contract. The filter methods pass each call to whichever holders
 * are present, so values set, read, listed, checked and cleared through this class cover both
 * holders when both exist. Action lookups scan the action list in order and take the first entry
 * whose type matches, and getConnectedDatasources derives update data-source ids from the same
 * list.
 */
package com.solrafen.norranex.config.controls;

import com.google.common.base.Converter;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class UniversalFormControl extends NorranexButton implements UniversalForm {

	private String formId = "";
	private boolean showMessages;
	private boolean useInvisibleFormMode;
	private boolean isPercent;
	private boolean isSubmitButtonOnEachPage;
	private boolean isCalculator;
	private FrameType frameType = FrameType.BUTTON_VIEW;
	/**
	 * Starts non-null, so the filter methods use it unless setServerSearchCondition replaces it
	 * with null.
	 */
	private ServerSearchConditions updateActionServerFilter = new ServerSearchConditions();
	/**
	 * getServerSortOptions reads serverSortOptions straight from this object, so
	 * setServerSortOptions must not be given null.
	 */
	private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();
	private boolean enableFormReportSharing = false;
	private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;
	private String reportDialogText = "";
	private String booleanInputForChoiceId = "";
	private boolean allowUserChooseFormat = false; // allows users to choose which format to submit the data.
	/**
	 * Has no default; while it is null, the filter methods skip auto-fill and isFilterReady treats
	 * that side as ready.
	 */
	private AutoFillSettings autoFillSettings;

	private boolean showSubmitButton;
	private boolean showClearButton;
	private boolean showResetButton;
	private ActionAfterSubmit actionAfterSubmit;

	private String successfulSubmitMessage = "";

	private String submitStartedMessage = "";

	private String submitButtonLabel = "";

	/**
	 * Starts empty and is replaced wholesale by setActions; getActions hands out this list itself,
	 * so a caller's edits change the control's actions.
	 */
	private List<FormAction> actions = new ArrayList<>();

	private String pdfTemplate;
	private boolean viewAsPdf;

	public UniversalFormControl() {
	}

	public UniversalFormControl(NorranexButton other) {
		// Copies the shared button state through the superclass and turns on the submit button on
		// each page, which the no-argument constructor leaves off.
		super(other);
		isSubmitButtonOnEachPage = true;
	}

	@Override
	public int getControlViewType() {
		return 0;
	}

	@Override
	public List<FormAction> getActions() {
		return actions;
	}

	@Override
	public FormAction getDataSourceAction() {
		// Returns the first action in list order whose type is "submitByDatasource", or null when
		// none matches, including on an empty list.
		for (FormAction action : actions) {
			if ("submitByDatasource".equals(action.getActionType())) {
				return action;
			}
		}
		return null;
	}


	@Override
	public FormAction getEmailAction() {
		// Same first-match scan as getDataSourceAction, but for the type "email".
		for (FormAction action : actions) {
			if ("email".equals(action.getActionType())) {
				return action;
			}
		}
		return null;
	}

	public void setActions(List<FormAction> actions) {
		// Builds a new list with the argument's actions ahead of those already held, then runs
		// FormAction.removeDoubleAction on the combined list; the old list is replaced rather than
		// edited, and the argument list itself is not stored.
		List<FormAction> actionsWithGps = new ArrayList<FormAction>();
		actionsWithGps.addAll(actions);
		actionsWithGps.addAll(this.actions);
		FormAction.removeDoubleAction(actionsWithGps);
		this.actions = actionsWithGps;
	}

	@Override
	public ServerSearchConditions getUpdateActionServerFilter() {
		return updateActionServerFilter;
	}

	@Override
	public boolean isShowMessages() {
		return showMessages;
	}

	public void setShowMessages(boolean showMessages) {
		this.showMessages = showMessages;
	}

	@Override
	public boolean isUseInvisibleFormMode() {
		return useInvisibleFormMode;
	}

	public void setUseInvisibleFormMode(boolean useInvisibleFormMode) {
		this.useInvisibleFormMode = useInvisibleFormMode;
	}

	@Override
	public boolean isPercent() {
		return isPercent;
	}

	public void setPercent(boolean percent) {
		isPercent = percent;
	}

	@Override
	public boolean isSubmitButtonOnEachPage() {
		return isSubmitButtonOnEachPage;
	}

	public void setSubmitButtonOnEachPage(boolean submitButtonOnEachPage) {
		isSubmitButtonOnEachPage = submitButtonOnEachPage;
	}

	@Override
	public boolean isCalculator() {
		return isCalculator;
	}

	public void setCalculator(boolean calculator) {
		isCalculator = calculator;
	}

	@Override
	public FrameType getFrameType() {
		return frameType;
	}

	@Override
	public void setFrameType(FrameType frameType) {
		this.frameType = frameType;
	}

	@Override
	public List<SortOption> getServerSortOptions() {
		// Reads the list from the held sort conditions on each call, so it reflects the last
		// object passed to setServerSortOptions.
		return updateActionServerSort.serverSortOptions;
	}

	public void setServerSortOptions(ParsingUtils.ServerSortConditions serverSortOptions) {
		this.updateActionServerSort = serverSortOptions;
	}

	public void setServerSearchCondition(ServerSearchConditions serverSearchConditionList) {
		this.updateActionServerFilter = serverSearchConditionList;
	}

	@Override
	public boolean isEnableFormReportSharing() {
		return enableFormReportSharing;
	}

	public void setEnableFormReportSharing(boolean enableFormReportSharing) {
		this.enableFormReportSharing = enableFormReportSharing;
	}

	@Override
	public FormReportSharingMode getFormReportSharingMode() {
		return formReportSharingMode;
	}

	public void setFormReportSharingMode(FormReportSharingMode formReportSharingMode) {
		this.formReportSharingMode = formReportSharingMode;
	}

	@Override
	public String getReportDialogText() {
		return reportDialogText;
	}

	public void setReportDialogText(String reportDialogText) {
		this.reportDialogText = reportDialogText;
	}

    @Override
    public String getBooleanInputForChoiceId() {
        return booleanInputForChoiceId;
    }

    public void setBooleanInputForChoiceId(String booleanInputForChoiceId) {
        this.booleanInputForChoiceId = booleanInputForChoiceId;
    }

    @Override
    public boolean isAllowUserChooseFormat() {
		return allowUserChooseFormat;
	}

	public void setAllowUserChooseFormat(boolean allowUserChooseFormat) {
		this.allowUserChooseFormat = allowUserChooseFormat;
	}

	@Override
	public AutoFillSettings getAutoFillSettings() {
		return autoFillSettings;
	}

	public void setAutoFillSettings(AutoFillSettings autoFillSettings) {
		this.autoFillSettings = autoFillSettings;
	}

	@Override
	public boolean isShowSubmitButton() {
		return showSubmitButton;
	}

	public void setShowSubmitButton(boolean showSubmitButton) {
		this.showSubmitButton = showSubmitButton;
	}

	@Override
	public boolean isShowClearButton() {
		return showClearButton;
	}

	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
	}

	@Override
	public boolean isShowResetButton() {
		return showResetButton;
	}

	@Override
	public int getSubmitButtonType() {
		return 16;
	}

	public void setShowResetButton(boolean showResetButton) {
		this.showResetButton = showResetButton;
	}

	@Override
	public ActionAfterSubmit getActionAfterSubmit() {
		return actionAfterSubmit;
	}

	public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit) {
		this.actionAfterSubmit = actionAfterSubmit;
	}

	@Override
	public void setFilterValues(HashMap<String, SValue> filterValues, String controlId) {
		// Pushes the same values for controlId into both holders; when auto-fill settings exist,
		// their filter options are dereferenced directly and must be non-null.
		if (updateActionServerFilter != null) {
			updateActionServerFilter.setSearchFilterValues(filterValues, controlId);
		}
		if (autoFillSettings != null) {
			autoFillSettings.getFilterOptions().setSearchFilterValues(filterValues, controlId);
		}
	}

	@Override
	public HashMap<String, SValue> getFilterValues(String controlId) {
		HashMap<String, SValue> result = null;
		// Yields null unless at least one present holder has values for controlId.
		if (autoFillSettings != null && autoFillSettings.getFilterOptions().getSearchFilterValues(controlId) != null ||
				updateActionServerFilter != null && updateActionServerFilter.getSearchFilterValues(controlId) != null) {
			// Auto-fill values go in first and the update filter's second, so on a shared key the
			// update filter wins: {a=1} from auto-fill and {a=2} from the update filter give
			// {a=2}.
			result = new HashMap<String, SValue>();
			if (autoFillSettings != null) {
				result.putAll(autoFillSettings.getFilterOptions().getSearchFilterValues(controlId));
			}
			if (updateActionServerFilter != null) {
				result.putAll(updateActionServerFilter.getSearchFilterValues(controlId));
			}
		}
		return result;
	}

	@Override
	public List<String> getFilterVariables() {
		// Update-filter variables come before auto-fill ones, and a variable named in both appears
		// twice.
		List<String> vars = new ArrayList<String>();
		if (updateActionServerFilter != null) {
			vars.addAll(updateActionServerFilter.getVariables());
		}
		if (autoFillSettings != null) {
			vars.addAll(autoFillSettings.getFilterOptions().getVariables());
		}
		return vars;
	}

	@Override
	public boolean isFilterReady(String pageId) {
		// A missing holder counts as ready, so with no auto-fill settings only the update filter
		// decides.
		return (getAutoFillSettings() == null || getAutoFillSettings().getFilterOptions().isFilterReady(pageId)) &&
				(getUpdateActionServerFilter() == null || getUpdateActionServerFilter().isFilterReady(pageId));
	}

	@Override
	public void clearFilterValues() {
		// Each holder is cleared only when it already has a values map.
		if (updateActionServerFilter != null && updateActionServerFilter.getSearchFilterValues() != null) {
			updateActionServerFilter.clearValues();
		}
		if (autoFillSettings != null && autoFillSettings.getFilterOptions().getSearchFilterValues() != null) {
			autoFillSettings.getFilterOptions().clearValues();
		}

	}


	@Override
	public String getSuccessfulSubmitMessage() {
		return successfulSubmitMessage;
	}

	public void setSuccessfulSubmitMessage(String successfulSubmitMessage) {
		this.successfulSubmitMessage = successfulSubmitMessage;
	}

	@Override
	public String getSubmitStartedMessage() {
		return submitStartedMessage;
	}

	public void setSubmitStartedMessage(String submitStartedMessage) {
		this.submitStartedMessage = submitStartedMessage;
	}

	@Override
	public String getSubmitButtonLabel() {
		return submitButtonLabel;
	}

	public void setSubmitButtonLabel(String submitButtonLabel) {
		this.submitButtonLabel = submitButtonLabel;
	}

	@Override
	public Collection<Integer> getConnectedDatasources() {
		// Keeps non-null data-source actions whose submission type is UPDATE and maps each one to
		// its data-source id, returning the ids in action order as an immutable list.
		return FluentIterable.from(getActions()).filter(new Predicate<FormAction>() {
			@Override
			public boolean apply(final FormAction action) {
				return action != null && action.isDataSourceAction()
						&& action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE;
			}
		}).transform(new Converter<FormAction, Integer>() {
					@Override
					protected Integer doForward(final FormAction input) {
						return input.getDataSourceId();
					}

					@Override
					protected FormAction doBackward(final Integer input) {
						return null;
					}
		}).toList();
	}

	@Override
	public boolean isViewAsPdf()
	{
		return viewAsPdf;
	}
	public void setViewAsPdf(boolean viewAsPdf) {
		this.viewAsPdf = viewAsPdf;
	}

	@Override
	public String getPdfTemplate() {
		return pdfTemplate;
	}
	public void setPdfTemplate(String pdfTemplate) {
		this.pdfTemplate = pdfTemplate;
	}

}
