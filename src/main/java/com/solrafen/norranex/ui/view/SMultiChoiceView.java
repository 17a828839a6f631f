/*
 * Presents a multi-choice form control as a non-focusable text field that shows the selected
 * choices joined by the configured delimiter, and opens a choice dialog when a registered button
 * listener reacts to a tap. At init the view picks one choice source: a data-source implementation
 * that loads rows through a DataSourceAdapter, optionally filtered by a parent multi-choice
 * control, or a static implementation backed by the control's configured option set. Each source
 * keeps its own list of checked keys, which seeds its dialogs, and writes the user's selection
 * back through setValue. setValue then refreshes the text, the options, the checked keys, the
 * required-field error state and the SViewListener in that order. The control id and requestor
 * must be set before init, because init reads the control from config and hands the requestor to
 * the source.
 */
package com.solrafen.norranex.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.ChoiceFromDBOptions;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.DataSourceAdapter;
import com.solrafen.norranex.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.customListDialog.CustomListDialog;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.SValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This is main view that represents Multi-Choice control
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener,
        Refreshable, SCanBeChanged, SCanBeCleared, SClickable, SView<SListValue> {
    /**
     * Log tag shared by the view and both nested choice sources, including their dialog and
     * loading error paths.
     */
    private static final String TAG = SMultiChoiceView.class.getName();

    /**
     * Handed to the data-source implementation inside init, so it has to be assigned before init
     * runs; the static source never uses it.
     */
    private NewNorranexRequestor requestor;
    /**
     * Starts as the DUMMY listener so setValue and refresh can call wantReceive without a null
     * check; refresh also treats wantReceive as a reason to reload choices.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Spinner created in init and added hidden to beforeTextGroup; showInternalProgress swaps it
     * with the hint during background reloads.
     */
    private ProgressBar progressBar;

    /**
     * Only stored and returned by its getter and setter; nothing else in this class reads it.
     */
    private SValue defaultValue;
    /**
     * Current selection. setValue stores a clone made for this control id, and the choice sources
     * fetch this object through getValue, mutate it and pass it back through setValue.
     */
    private SListValue value;

    /**
     * Config entry for this control, looked up by id in init; setValue, addSaveOptions and
     * refreshInstructions read it, so they depend on init having run first.
     */
    private MultipleChoiceList control;
    private NorranexFrame frame;

    private SparseBooleanArray booleanArray = new SparseBooleanArray();
    private boolean required = false;

    /**
     * Chosen once in init by ChoiceSourceFactory; every dialog, refresh, cancel and check-by-label
     * request is delegated to it.
     */
    private AbstractChoicesSource choiceSourceImpl;

    /**
     * Receives taps on the view; while it is null, taps do nothing.
     */
    private SButtonListener sButtonListener;

    /**
     * Read directly by the OK handlers of both dialog builders, which notify it before the chosen
     * items are applied.
     */
    private UserInputListener listener;

    public SMultiChoiceView(Context context, String themeName) {
        super(context, themeName);
    }

    /**
     * Separate from the DatasourceChoicesImpl field of the same name; in setValue it decides
     * whether a changed value cancels loading.
     */
    private boolean isAutoLoading = false;

    /**
     * Builds the runtime state from config. It needs the control id and requestor already set, and
     * each call adds another progress bar to beforeTextGroup, so it is meant to run once per view.
     */
    public void init() {
        progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
        ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER;
        progressBar.setVisibility(View.GONE);
        beforeTextGroup.addView(progressBar);

        // The cast assumes the config entry under this id is a MultipleChoiceList; any other
        // control type fails here with ClassCastException.
        control = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(getControlId());

        // A blank placeholder leaves whatever hint the view already has.
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            setHint(control.getPlaceHolder());
        }
        setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));

        setOnClickListener(this);

        setRequired(control.isRequired());
        // Runs last so the source receives the requestor and the fully read control.
        choiceSourceImpl = ChoiceSourceFactory.getChoiceSourceImpl(getContext(), control, this, requestor);
    }


    /**
     * Creates instance of SMultichoiceView
     *
     * @param context   Context of view
     * @param input     MultipleChoiceList control which used to draw view.
     *                  It is correspond to multichoceList control on config
     * @return Returns instance of SEditTextView ( check it out SMultiChoiceView extend SEditTextView)
     */
    public static SView createView(Context context, MultipleChoiceList input, NewNorranexRequestor requestor) {
        // Sets the control id, requestor and frame first, because init reads the control and hands
        // the requestor to the choice source.
        SMultiChoiceView view = new SMultiChoiceView(context, input.getInputThemeName());

        //this is attribute of parent class TextView
        view.setFocusable(false);

        view.setControlId(input.getControlId());
        view.setRequestor(requestor);
        view.setFrame(input.getFrame());
        view.init();

        // init has already registered the view as its own click listener; setting it again keeps
        // the view as the single listener.
        view.setOnClickListener(view);

        return view;
    }

    /**
     * Forwards a tap only when the Android enabled flag, the inherited view-enabled flag and a
     * registered button listener all allow it; opening the dialog is left to that listener, which
     * can call showChoicesDialog.
     */
    @Override
    public void onClick(View v) {
        if (isEnabled() && isViewEnabled() && sButtonListener != null) {
            sButtonListener.onSButtonClick(this);
        }
    }

    /**
     * Shows choices dialog depending on this particular control options values
     */
    public void showChoicesDialog() {
        // The option set passed on is the one the static source lists and adds to when the user
        // enters a new option; the data-source source ignores it and loads rows instead.
        MultipleChoiceList input = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(getControlId());
        //show dialog
        getImplementation().showDialog(input.getOptions());
    }

    private AbstractChoicesSource getImplementation() {
        return choiceSourceImpl;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonListener = sButtonClickListener;
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SListValue getValue() {
        return value;
    }

    /**
     * Applies a new selection: clones it for this control id, shows it as delimited text, merges
     * it into the options, syncs the source's checked keys, refreshes the required-field error and
     * finally notifies the SViewListener. A null argument throws at the clone call.
     */
    @Override
    public void setValue(SListValue value) {
        //previous and current value is not the same -- replace current value and cancel loading, if now is it
        if (isAutoLoading && this.value != null && value != null) {
            // The != compares the two data list references, so a cancel is requested only when the
            // incoming value carries a different list object.
            if (value.getData() != this.value.getData()) {
                getImplementation().cancelLoading();
            }
        }

        this.value = value.clone(getControlId());

        final List<String> stringValues = this.value.getData();
        // Example: data ["Red", "Blue"] with delimiter ", " displays "Red, Blue"; empty data
        // displays an empty string.
        setText(StringUtils.join(stringValues, control.getDelimiter()));
        // Runs before checkByLabels so that, for static choices, every selected label is already
        // an option when it is marked as checked.
        addSaveOptions(stringValues);
        // For data-source choices this is a no-op until rows have been loaded and the adapter is
        // idle.
        getImplementation().checkByLabels(stringValues);

        refreshInstructions();

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Shows the error when the control is required and the value is null or flagged empty, and
     * hides it otherwise; without an instructions presenter nothing happens.
     */
    private void refreshInstructions() {
        InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
        if (instructionsPresenter != null) {
            if (control.isRequired() && (getValue() == null || getValue().isEmpty())) {
                instructionsPresenter.showError();
            } else {
                instructionsPresenter.hideError();
            }
        }
    }

    /**
     * adds new values to the {@link MultipleChoiceList} options, unless the options come from
     * a data source that doesn't allow adding options.
     *
     * @param options values that should be saved to the choices
     */
    private void addSaveOptions(List<String> options) {
        // Adds values for static lists always, and for data-source lists only when adding options
        // is allowed. Because getOptions is a Set, a label that is already present is not
        // duplicated.
        if (control.isAllowAddOptions() ||
                control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
            for (String saveOption : options) {
                // Mutates the control's own option set in place, so later dialogs built from
                // config list the added values.
                Set<String> controlOptions = control.getOptions();
                controlOptions.add(saveOption);
            }
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        defaultValue = value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Needs a current value, since it clones getValue(). The copy is flagged empty and its data
     * emptied, then it goes through setValue so the text, checks, error state and listener all
     * update.
     */
    @Override
    public void clear() {
        SListValue v = getValue();
        SListValue clearedValue = v.clone(getControlId());
        clearedValue.setEmpty(true);
        clearedValue.getData().clear();
        setValue(clearedValue);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Does nothing unless the view is visible. Showing clears the hint so it does not sit beside
     * the spinner; hiding restores the config placeholder. If the view is hidden while the spinner
     * is shown, a later hide call leaves the spinner visible.
     */
    private void showInternalProgress(boolean isShow) {
        if (getVisibility() == View.VISIBLE) {
            if (isShow) {
                progressBar.setVisibility(View.VISIBLE);
                setHint("");
            } else {
                // Re-reads the control from config under a local name that shadows the field.
                MultipleChoiceList control = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(controlId);
                progressBar.setVisibility(View.GONE);
                setHint(control.getPlaceHolder());
            }
        }
    }

    /**
     * Because && binds tighter than ||, the source refreshes when the listener wants events, or
     * otherwise only when the value exists, is not flagged empty and has data.
     */
    @Override
    public void refresh() {
        if (sViewListener.wantReceive() || value != null && !value.isEmpty() && !value.getData().isEmpty()) {
            getImplementation().refresh();
        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the implementation from the control's list source: DATA_SOURCE gets the loading
     * implementation with the requestor, and any other source gets the static implementation.
     */
    private static class ChoiceSourceFactory {

        static AbstractChoicesSource getChoiceSourceImpl(Context context, MultipleChoiceList control,
                                                                 SMultiChoiceView multiChoiceView, NewNorranexRequestor requestor) {
            return control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE ?
                    new DatasourceChoicesImpl(context, control, multiChoiceView, requestor)
                    : new StaticChoicesImpl(context, control, multiChoiceView);
        }
    }

    /**
     * DatasourceChoicesImpl implement AbstractChoicesSource.
     * Than create choices, obtained from DataSource database
     */
    static class DatasourceChoicesImpl extends AbstractChoicesSource<DatasourceItem> implements DataSourceAdapter.Listener {

        /**
         * Replaced on every load. While it is null or still loading, checkByLabels and checkItems
         * return without doing anything.
         */
        private DataSourceAdapter dataSourceAdapter;
        /**
         * Progress dialog for user-opened loads; it stays null for background reloads, which is
         * why the dismiss calls sit in try blocks.
         */
        private ProgressDialog dialog;
        /**
         * Created lazily by getItemTransformer and reused for labels and keys of every row.
         */
        private DsChooseItemTransformer dsItemTransformer;
        private NewNorranexRequestor requestor;

        public DatasourceChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView, NewNorranexRequestor requestor) {
            super(context, control, multiChoiceView);
            this.requestor = requestor;
        }

        /**
         * True for background reloads from refresh, false for user-opened dialogs. It is set
         * before each load and read by the adapter callbacks to choose between the in-field
         * spinner with silent reselection and the progress dialog followed by the choice dialog.
         */
        private boolean isAutoLoading;

        @Override
        public void showDialog(Set<String> data) {
            isAutoLoading = false;
            loadDataFromDataSource();
        }

        /**
         * Decides between reloading and clearing. With a parent whose value is present and not
         * empty, it reloads. With a parent whose value is empty, it clears this control. With no
         * usable parent but server filter variables that are all ready, it reloads. Otherwise it
         * does nothing.
         */
        @Override
        public void refresh() {
            boolean hasServerFilter = !getControl().getDbOptions().getServerSearchOptions().getVariables().isEmpty();
            boolean isFilterReady = getControl().getServerFilter().isFilterReady(null);
            boolean hasParentMultichoice = StringUtils.isNotBlank(getControl().getDbOptions().getParentMultipleInputId());
            boolean isParentEmpty = false;
            if (hasParentMultichoice) {
                final SValue sValue = getParentMultichoiceValue();
                // A parent value that is null leaves isParentEmpty false, so it is handled like a
                // filled parent and triggers a reload.
                isParentEmpty = sValue != null && sValue.isEmpty();
            }
            boolean needUpdate = false;
            boolean needClear = false;
            if (hasParentMultichoice && !isParentEmpty) {
                //Parent multichoice has a value, so choices have to be reloaded for it
                needUpdate = true;
            } else if (hasServerFilter && isFilterReady) {
                //If multichoice has own server filter and all filter variables is provided we have to refresh choices
                needUpdate = true;
            }
            if (hasParentMultichoice && isParentEmpty) {
                needClear = true;
            }
            if (needUpdate) {
                //refresh choices from server
                isAutoLoading = true;
                loadDataFromDataSource();
            } else if (needClear) {
                //We have to clear our values, because parent is cleared too
                getParentView().clear();
            }
        }

        @Override
        public void cancelLoading() {
        }

        @Override
        public void checkByLabels(List<String> labels) {
            if (dataSourceAdapter == null || dataSourceAdapter.isLoading()) {
                return;
            }

            FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
            List<DatasourceItem> itemsToSelection = new ArrayList<>();
            int currentCount = dataSourceAdapter.getCurrentCount();
            HashSet<String> found = new HashSet<>();
            for (int i = 0; i < currentCount; i++) {
                DatasourceItem datasourceItem = dataSourceAdapter.getItem(i);
                String label = transformer.getLabel(datasourceItem);
                if (labels.contains(label) && found.add(label)) {
                    itemsToSelection.add(datasourceItem);
                }
            }
            checkItems(itemsToSelection);
        }

        /**
         * Stores the rows on the view's current value object directly, without going through
         * setValue, and records their keys as the checked keys used to seed the next dialog.
         */
        public void checkItems(List<DatasourceItem> items) {
            if (dataSourceAdapter == null || dataSourceAdapter.isLoading()) {
                return;
            }
            SListValue value = getParentView().getValue();
            value.setDataSourceItems(items);
            // Guava's Lists.transform returns a live view, so the stored keys are computed from
            // the items list whenever they are read.
            List<String> keys = getItemTransformer().getKeys(items);
            setCheckedHashes(keys);
        }

        @Override
        protected FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> getItemTransformer() {
            // The bound field id is captured once; the same transformer is reused for later loads.
            if (dsItemTransformer == null) {
                String fieldId = getControl().getDbOptions().getFieldId();
                dsItemTransformer = new DsChooseItemTransformer(fieldId);
            }
            return dsItemTransformer;
        }

        /**
         * Re-applies the rows stored on the current value before building the dialog, so the
         * dialog opens with the saved selection checked. The view mode from config picks the
         * standard or extended layout.
         */
        private void showChoiceDialog(Collection<DatasourceItem> data, MultipleChoiceList input) {
            MultipleChoiceList control = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(getControl().getControlId());

            SListValue value = getParentView().getValue();
            checkItems(value.getDataSourceItems());

            CustomListDialog choiceDialog;
            if (control.getViewMode() == MultipleChoiceList.ViewMode.STANDARD) {
                choiceDialog = createStandardDialog(data, input);
            } else {
                choiceDialog = createExtendedDialog(data, input);
            }
            choiceDialog.show();
        }

        /**
         * Builds a searchable dialog whose custom title holds a search box and a FlowLayout of
         * removable chips that mirror the checked rows; the list adapter decides multi or single
         * selection from the control.
         */
        private CustomListDialog createExtendedDialog(final Collection<DatasourceItem> data, final MultipleChoiceList input) {
            final MultipleChoiceList control = input;
            final boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
            FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
            final FilteredChoiceListAdapter<DatasourceItem> listAdapter = new FilteredChoiceListAdapter<>(
                    getContext(), isMultiChoice, data, null, transformer);

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.extended_multichoice_header, null);
            final FlowLayout choicesContainer = (FlowLayout) titleView.findViewById(R.id.choicesContainer);
            final TextView searchInput = (TextView) titleView.findViewById(R.id.searchInput);

            final CustomListDialog dialog = new CustomListDialog(getContext());
            dialog.setCustomTitle(titleView);

            // Single selection has no chip strip; the item listener below also skips chip updates
            // in that case.
            if (input.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                choicesContainer.setVisibility(View.GONE);
            }

            // On OK it notifies the user-input listener, dismisses, then applies the adapter's
            // checked rows through onItemsSelected. Any exception is logged rather than thrown out
            // of the click.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    Utils.getLocalString("okButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                UserInputListener listener = getParentView().listener;
                                if (listener != null) {
                                    listener.onUserInput();
                                }

                                dialog.dismiss();
                                onItemsSelected(listAdapter.getCheckedItems());
                            } catch (Exception exc) {
                                Log.e(TAG, "Error on choice dialog", exc);
                            }
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    Utils.getLocalString("cancelButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            // Keeps the chips in step with the checks: a checked row adds a chip tagged with its
            // unfiltered item id, and an unchecked row removes the chip carrying that tag.
            final FilteredChoiceListAdapter.ChoicesListener<DatasourceItem> itemsListener = new FilteredChoiceListAdapter.ChoicesListener<DatasourceItem>() {
                @Override
                public void itemCheckedChanged(final FilteredChoiceListAdapter<DatasourceItem> adapter, int position, boolean isChecked) {
                    if (control.getSelectionType() != MultipleChoiceList.SelectionType.SINGLE) {
                        final int finalPosition = position;
                        // The id comes from the unfiltered item, so the tag still identifies the
                        // row when a search filter changes the visible positions.
                        long itemId = adapter.getNotFilteredItemId(position);
                        if (isChecked) {
                            LinearLayout choiceView = (LinearLayout) inflater.inflate(R.layout.choice_selection_item, null);
                            TextView choiceTitleView = (TextView) choiceView.findViewById(R.id.choiceTitle);
                            DatasourceItem notFilteredItem = adapter.getNotFilteredItem(position);
                            String choiceString = getItemTransformer().getLabel(notFilteredItem);
                            // A row without a value in the bound field is shown as "Unknown".
                            if(choiceString == null) {
                                choiceString = "Unknown";
                            }
                            choiceTitleView.setText(choiceString);
                            ImageView deleteButton = (ImageView) choiceView.findViewById(R.id.removeChoiceButton);
                            deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Unchecks through the adapter using the position captured
                                    // when the chip was made; the chip itself goes away only when
                                    // the adapter reports the change back through
                                    // itemCheckedChanged.
                                    adapter.setNonFilteredItemCheck(finalPosition, false);
                                }
                            });
                            choiceView.setTag(itemId);
                            choicesContainer.addView(choiceView);
                        } else {
                            View choiceView = choicesContainer.findViewWithTag(itemId);
                            if (choiceView != null) {
                                choicesContainer.removeView(choiceView);
                            }
                        }
                    }
                }

                @Override
                public void choicesListChanged(FilteredChoiceListAdapter<DatasourceItem> adapter) {
                    choicesContainer.removeAllViews();
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        DatasourceItem item = listAdapter.getItem(i);
                        boolean isChecked = listAdapter.isChecked(item);
                        if (isChecked) {
                            itemCheckedChanged(adapter, i, isChecked);
                        }
                    }
                }
            };
            listAdapter.setChoicesListener(itemsListener);

            // Seeds the dialog with the keys saved by the last checkItems or onItemsSelected call.
            listAdapter.setCheckedKeys(getCheckedHashes());
            dialog.getListView().setAdapter(listAdapter);
            dialog.getListView().setEmptyView(makeEmptyView());
            dialog.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                }
            });

            // Passing null unchecks everything in the dialog only; the view's value stays
            // unchanged until OK is pressed.
            dialog.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null);
                }
            });
            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));


            // The search wiring runs in onShow because the search button is looked up through the
            // shown dialog. Clearing the not-focusable and alt-focusable-IM flags lets the search
            // input raise the soft keyboard, and ADJUST_RESIZE shrinks the dialog instead of
            // covering it.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    final CustomListDialog listDialog = (CustomListDialog) dialogInterface;
                    addEmptyView(listDialog);

                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    listDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    listDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    final Button searchButton = (Button) listDialog.findViewById(R.id.searchButton);
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Hides the keyboard, then filters by the typed text, or drops the
                            // filter when the text is empty.
                            String searchText = searchInput.getText().toString();
                            searchInput.setSelected(false);
                            Utils.hideKeyboard(getContext(), searchInput);
                            if (StringUtils.isEmpty(searchText)) {
                                ((FilteredChoiceListAdapter) listDialog.getListView().getAdapter()).clearFilter();
                            } else {
                                ((FilteredChoiceListAdapter) listDialog.getListView().getAdapter()).filter(searchText);
                            }
                        }
                    });
                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            boolean handled = false;
                            // The keyboard's search action runs the same code as tapping the
                            // search button.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                searchButton.performClick();
                                handled = true;
                            }
                            return handled;
                        }
                    });
                    searchInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // Clearing the search text restores the full list immediately, without
                            // a tap on the search button.
                            if (charSequence.length() == 0) {
                                searchButton.performClick();
                                searchInput.clearFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                }
            });
            return dialog;
        }

        /**
         * Generate SelectDataQuery for current control
         */
        private void loadDataFromDataSource() {
            if (getContext() != null) {
                final MultipleChoiceList control = getControl();
                ChoiceFromDBOptions dbOptions = control.getDbOptions();
                if (!dbOptions.getServerSearchOptions().isFilterReady(null)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setMessage(Utils.getLocalString("emptyRequieredSearchFilter",
                                    "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."))
                            .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else {
                    // Search filter
                    List<WhereItem> searchQueryItems = new ArrayList<>();
                    ServerSearchConditions searchFilter = control.getDbOptions().getServerSearchOptions().replaceVariables(null);
                    searchQueryItems.addAll(searchFilter.whereItems);
                    if (StringUtils.isNotBlank(dbOptions.getParentMultipleInputId())) {
                        // Parent filter
                        appendParentClauseToWhere(searchQueryItems);
                    }
                    SelectDataQuery query = new SelectDataQuery();
                    query.setDataSourceId(control.getDbOptions().getDataSourceId());
                    query.setWhereItems(searchQueryItems);
                    query.setRequestParams(control.getDbOptions().getServerSearchOptions().requestParams);
                    query.setSortOptions(control.getDbOptions().getSortOptions());
                    // An unbounded page size means the single loadMore call is asked for every
                    // matching row in one page.
                    query.setPageSize(Integer.MAX_VALUE);
                    // This call sets the request params again, this time from the
                    // variable-substituted filter, after the call above.
                    query.setRequestParams(searchFilter.requestParams);
                    //get data
                    if (dataSourceAdapter != null) {
                        // Runs before the adapter is replaced, so results from an earlier request
                        // can no longer reach this source or open a second dialog.
                        cancelDataLoading();
                    }
                    dataSourceAdapter = new DataSourceAdapter(query, requestor);
                    dataSourceAdapter.setListener(this);
                    dataSourceAdapter.loadMore();
                }
            }
        }

        /**
         * Appends a bracketed OR group that limits child rows to the selected parent rows.
         * Example: parent rows with ids 3 and 7 add LEFT_BRACKET, child=3 OR, child=7 OR,
         * RIGHT_BRACKET, ANDed with the server filter. Parent rows flagged as deleted are skipped.
         */
        private void appendParentClauseToWhere(List<WhereItem> searchQueryItems) {
            ChoiceFromDBOptions dbOptions = getControl().getDbOptions();
            MultipleChoiceList parentInput = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(
                    dbOptions.getParentMultipleInputId());
            final SValue sValue = getParentMultichoiceValue();
            // instanceof is false for null, so this also covers a missing parent value; only list
            // values that carry data-source rows are used.
            if (sValue != null && sValue instanceof SListValue && ((SListValue) sValue).getDataSourceItems() != null) {
                final List<DatasourceItem> parentDatasourceItems = getParentDatasourceItems((SListValue) sValue);
                try {
                    List<DatasourceItem> parentSelectResult = parentDatasourceItems;
                    Relationship relationship = RelationshipUtils.getCommonRelationship(
                            dbOptions.getDataSourceId(),
                            parentInput.getDbOptions().getDataSourceId());

                    String parentIdField = relationship.getParentIdField();
                    DataField field = NorranexApplication.getConfig().getDataSourceById(
                            dbOptions.getDataSourceId()).getFieldById(relationship.getChildIdField());
                    searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                    for (DatasourceItem parentItem : parentSelectResult) {
                        if (!parentItem.isNorranexIsDeleted()) {
                            // Reads the parent's id field from the relationship; a row without
                            // that field throws, and the catch below ends the clause there.
                            String searchKey = parentItem.getValues().get(parentIdField).getTextValue();
                            WhereItem queryItem = new WhereItem(field, AdvancedSearchCondition.EQUALS, searchKey, "OR");
                            searchQueryItems.add(queryItem);
                        }
                    }
                    searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
                } catch (Exception e) {
                    // Logged at debug level only; the query then runs with whatever where items
                    // were appended before the failure.
                    Log.d(TAG, e.getMessage(), e);
                }
            } else {
                Log.d(TAG, "Parent value for multiChoice is null. May be it is invalid controlId for parentMultiChoice");
            }
        }

        /**
         * @return List of DatasourceItem for current parent value.
         * Values that are not found among the parent's DatasourceItems are searched against the parent data source.
         */
        private List<DatasourceItem> getParentDatasourceItems(SListValue parentValue) {
            ChoiceFromDBOptions dbOptions = getControl().getDbOptions();
            final MultipleChoiceList parentInput = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(
                    dbOptions.getParentMultipleInputId());
            int parentDataSourceId = parentInput.getDbOptions().getDataSourceId();
            RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentDataSourceId);
            List<DatasourceItem> parentSelectResult = new ArrayList<>();
            List<String> freeValues = new ArrayList<>();
            DataField parentField = NorranexApplication.getConfig().getDataSourceById(parentDataSourceId)
                    .getFieldById(parentInput.getDbOptions().getFieldId());
            final List<String> parentValueList = parentValue.getData();
            for (String key : parentValueList) {
                boolean isFound = false;
                for (DatasourceItem dsItem : parentValue.getDataSourceItems()) {
                    if (dsItem.getRawValues().get(parentField.getId()).equals(key)) {
                        if (!parentSelectResult.contains(dsItem)) {
                            parentSelectResult.add(dsItem);
                            isFound = true;
                            break;
                        }
                    }
                }
                if (!isFound) {
                    freeValues.add(key);
                }
            }
            if (!freeValues.isEmpty()) {
                final Collection<DatasourceItem> datasourceItems = getParentItemsByValues(parentInput.getDbOptions(), freeValues);
                parentSelectResult.addAll(datasourceItems);
            }
            return parentSelectResult;
        }

        /**
         * Reads the parent control's value from the form manager's current form value; it can be
         * null when no value exists under that id.
         */
        private SValue getParentMultichoiceValue() {
            return NorranexApplication.getFormManager().getCurrentValue().
                    getValueByControlId(getControl().getDbOptions().getParentMultipleInputId());
        }

        /**
         * Builds the parent's own server filter plus a bracketed OR over its bound field for each
         * label, and runs it with selectSync, so the caller blocks until the rows arrive. A
         * failure is logged and yields an empty list.
         */
        private Collection<DatasourceItem> getParentItemsByValues(ChoiceFromDBOptions parentDbOptions,
                                                                  List<String> freeValues) {
            List<WhereItem> parentSearchItems = new ArrayList<>();
            ServerSearchConditions parentSearchFilter = parentDbOptions.getServerSearchOptions().replaceVariables(null);
            parentSearchItems.addAll(parentSearchFilter.whereItems);

            DataField parentField = NorranexApplication.getConfig().getDataSourceById(
                    parentDbOptions.getDataSourceId()).getFieldById(parentDbOptions.getFieldId());
            parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            for (String key : freeValues) {
                WhereItem searchItem = new WhereItem(parentField, AdvancedSearchCondition.EQUALS, key, "OR");
                parentSearchItems.add(searchItem);
            }
            parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

            SelectDataQuery parentSearchQuery = new SelectDataQuery();
            parentSearchQuery.setWhereItems(parentSearchItems);
            parentSearchQuery.setRequestParams(parentSearchFilter.requestParams);
            parentSearchQuery.setDataSourceId(parentDbOptions.getDataSourceId());
            parentSearchQuery.setSortOptions(parentDbOptions.getSortOptions());
            parentSearchQuery.setPageSize(Integer.MAX_VALUE);

            final List<DatasourceItem> items;
            try {
                DataSourceSelectResult parentSelectResult = DataSourceManager.getInstance().selectSync(parentSearchQuery);
                items = parentSelectResult.getItems();
            } catch (Exception e) {
                Log.e(TAG, "Cannot select from parent", e);
                return Collections.emptyList();
            }
            return items;
        }

        /**
         * Detaching the listener stops the old adapter's callbacks from reaching this source; the
         * spinner and any progress dialog are closed so the next load starts from a clean state.
         */
        private void cancelDataLoading() {
            dataSourceAdapter.setListener(null);
            getParentView().showInternalProgress(false);
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onItemsSelected(List<DatasourceItem> selectedItems) {
            super.onItemsSelected(selectedItems);

            SListValue value = getParentView().getValue();
            value.setDataSourceItems(selectedItems);
            getItemTransformer().getLabels(selectedItems);
            value.setData(getSelectedItemsFromDSItems(value.getDataSourceItems()));
            value.setEmpty(selectedItems.isEmpty());
            getParentView().setValue(value);
        }

        /**
         * Reads the bound field's raw value from each row; a row without that field contributes a
         * null entry.
         */
        private List<String> getSelectedItemsFromDSItems(List<DatasourceItem> data) {
            String fieldName = getControl().getDbOptions().getFieldId();
            List<String> result = new ArrayList<>();
            for (DatasourceItem item : data) {
                String value = item.getRawValues().get(fieldName);
                result.add(value);
            }
            return result;
        }

        @Override
        public void onCacheReset(DataSourceAdapter dataSourceAdapter) {

        }

        @Override
        public void onDataLoadingStarted(final DataSourceAdapter dataSourceAdapter) {
            if (isAutoLoading) {
                getParentView().showInternalProgress(true);
            } else {
                try {
                    dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dataSourceAdapter.setListener(null);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
            List<DatasourceItem> newItems = new ArrayList<>();
            int totalCount = dataSourceAdapter.getCurrentCount();
            final String boundFieldId = getControl().getDbOptions().getFieldId();

            if (!StringUtils.isEmpty(boundFieldId) && !"_nodata_".equals(boundFieldId)) {

                for (int i = 0; i < totalCount; i++) {
                    newItems.add(dataSourceAdapter.getItem(i));
                }
                if (isAutoLoading) {
                    List<DatasourceItem> selectedItems = new ArrayList<>();

                    List<String> checkedHashes = getCheckedHashes();
                    final FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
                    HashSet<String> found = new HashSet<>();
                    for (DatasourceItem newItem : newItems) {
                        String key = transformer.getKey(newItem);
                        // The found set lets each key select only its first matching row.
                        if (com.solrafen.norranex.utils.StringUtils.containsTrimSpaces(checkedHashes, key) && found.add(key)) {
                            selectedItems.add(newItem);
                        }
                    }
                    SListValue value = getParentView().getValue();

                    // Falls back to the displayed text when no checked key matched, for example
                    // when the value was set as text before any rows were loaded.
                    if (selectedItems.isEmpty()) {
                        String txtValue = value.getTextValue();
                        if (!txtValue.isEmpty()){
                            String delimiter = getControl().getDelimiter();
                            // String.split treats the delimiter as a regular expression, so regex
                            // metacharacters in the configured delimiter change how the text is
                            // split.
                            String[] stringValuesArray = txtValue.split(delimiter);
                            for (DatasourceItem newItem : newItems) {
                                String key = transformer.getKey(newItem);
                                if (com.solrafen.norranex.utils.StringUtils.containsTrimSpaces(stringValuesArray, key) && found.add(key)) {
                                    selectedItems.add(newItem);
                                }
                            }
                        }
                    }
                    // here is all values loaded, may be time to choose the same
                    value.setDataSourceItems(selectedItems);
                    // Labels and keys are the same bound-field string, so the data ends up holding
                    // the matched keys; setValue below then runs checkByLabels on them, and
                    // checkItems afterwards stores the same rows and keys again.
                    value.setData(transformer.getLabels(selectedItems));
                    value.setEmpty(selectedItems.isEmpty());
                    getParentView().setValue(value);
                    checkItems(selectedItems);
                    getParentView().showInternalProgress(false);
                } else {
                    // The choice dialog is built before the progress dialog is dismissed; the try
                    // absorbs the case where no progress dialog was created.
                    showChoiceDialog(newItems, getControl());
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            } else {
                Log.e(TAG, "Empty bound fieldId. Can't show any data");
                if (!isAutoLoading) {
                    showChoiceDialog(newItems, getControl());
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    getParentView().showInternalProgress(false);
                }
            }
        }

        @Override
        public void onDataLoadingError(Exception e) {
            if (isAutoLoading) {
                getParentView().showInternalProgress(false);
            } else {
                try {
                    dialog.dismiss();
                } catch (Exception e1) {
                    // Logs the load error's text together with the exception thrown by dismiss.
                    Log.e(TAG, e.toString(), e1);
                }
                String message = e.getMessage();
                if (StringUtils.isEmpty(message)) {
                    message = Utils.getLocalString("noInternetConnection", "No internet connection");
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Uses the raw value of the bound field as both label and key, so two rows with the same
         * value are treated as the same choice.
         */
        private static final class DsChooseItemTransformer implements FilteredChoiceListAdapter.ChooseItemTransformer<DatasourceItem> {


            private String fieldId;

            public DsChooseItemTransformer(final String fieldId) {
                this.fieldId = fieldId;
            }

            @Override
            public String getLabel(DatasourceItem item) {
                String label = item.getRawValues().get(fieldId);
                return label;
            }

            @Override
            public String getKey(DatasourceItem item) {
                return getLabel(item);
            }

            @Override
            public List<String> getLabels(final List<DatasourceItem> selectedItems) {
                // Returns a lazy Guava view that calls getLabel on each read instead of building a
                // new list.
                return Lists.transform(selectedItems, new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return getLabel(input);
                    }
                });
            }

            @Override
            public List<String> getKeys(final List<DatasourceItem> selectedItems) {
                return Lists.transform(selectedItems, new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return getKey(input);
                    }
                });
            }
        }
    }

    /**
     * StaticChoicesImpl implement AbstractChoicesSource.
     * Than create choices, obtained from control configuration.
     */
    static class StaticChoicesImpl extends AbstractChoicesSource<String> {
        /**
         * Static choices need no requestor; the option set from config is the whole data set, and
         * the dialog opens immediately.
         */
        public StaticChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
            super(context, control, multiChoiceView);
        }

        @Override
        public void showDialog(final Set<String> data) {
            final SListValue value = getParentView().getValue();
            final List<String> valueItems = value.getData();

            List<String> checkedStringItems = getCheckedHashes();
            if (!valueItems.isEmpty() && checkedStringItems.isEmpty()) {
                checkItems(valueItems);
            }
            final MultipleChoiceList control = getControl();
            final CustomListDialog dialog = createStandardDialog(data, control);
            // For this source the second test always holds, since the factory creates it only when
            // the list source is not DATA_SOURCE.
            if (control.isAllowAddOptions() && control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        Utils.getLocalString("multichoiceEnterNewOption"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // AlertDialog closes the list dialog after the neutral button
                                // handler runs, so the prompt replaces it on screen.
                                final CustomListDialog listDialog = (CustomListDialog) dialog;
                                final FilteredChoiceListAdapter<String> adapter = (FilteredChoiceListAdapter<String>) listDialog.getListView().getAdapter();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                builder.setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"));

                                final EditText input = new EditText(getContext());
                                input.setSingleLine(true);
                                builder.setView(input);

                                builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newValue = input.getText().toString();
                                        // Adds the entry to the option set passed in, so a
                                        // reopened dialog lists it.
                                        data.add(newValue);

                                        // Keeps the checks made before the neutral button was
                                        // pressed. Example: multiple selection with A checked and
                                        // new entry C gives [A, C]; single selection gives just
                                        // [C]. The data and empty flag are assigned again below.
                                        List<String> selectedItems = new ArrayList<>(adapter.getCheckedItems());
                                        value.setData(selectedItems);
                                        value.setEmpty(selectedItems.isEmpty());
                                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                                            selectedItems.clear();
                                        }
                                        selectedItems.add(newValue);
                                        value.setData(selectedItems);
                                        value.setEmpty(false);

                                        // setValue also merges the entry into the control's
                                        // options and marks it as checked through checkByLabels.
                                        getParentView().setValue(value);

                                        //Check if selection type Multiple - need to call dialog recursively after close choice dialog
                                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE) {
                                            // Multiple selection reopens the list so the user can
                                            // keep choosing with the new option included; single
                                            // selection finishes here.
                                            showDialog(data);
                                        }
                                    }
                                });

                                final AlertDialog addNewOptionDialog = builder.create();
                                input.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // OK is enabled only while the entry holds non-whitespace
                                        // text, so blank options cannot be added.
                                        if (StringUtils.isNotBlank(input.getText())) {
                                            addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                        } else {
                                            addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                        }
                                    }
                                });
                                addNewOptionDialog.show();
                                // AlertDialog creates its buttons on show, so OK can only be
                                // disabled after show(); this starts the prompt with OK off until
                                // text is typed.
                                addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        });
            }
            dialog.show();
        }

        @Override
        public void refresh() {
            // do nothing
        }

        @Override
        public void cancelLoading() {
            // do nothing due to nothing to cancel
        }

        @Override
        public void checkByLabels(List<String> labels) {
            // Labels and keys are the same strings for static choices.
            checkItems(labels);
        }

        /**
         * Merges the given strings into the control's option set and keeps the list itself as the
         * checked keys.
         */
        public void checkItems(List<String> data) {
            final Set<String> options = getControl().getOptions();
            options.addAll(data);
            setCheckedHashes(data);
        }

        @Override
        protected FilteredChoiceListAdapter.ChooseItemTransformer<String> getItemTransformer() {
            if (stringItemTransformer == null) {
                stringItemTransformer = new StringItemTransformer();
            }
            return stringItemTransformer;
        }

        private StringItemTransformer stringItemTransformer;

        /**
         * The base call records the keys; only the data list is replaced before the value goes
         * back through setValue.
         */
        @Override
        protected void onItemsSelected(List<String> selectedItems) {
            super.onItemsSelected(selectedItems);
            SListValue value = getParentView().getValue();
            value.setData(selectedItems);
            getParentView().setValue(value);
        }

        /**
         * Identity transformer: a static option string is its own label and key, and lists pass
         * through unchanged.
         */
        private static class StringItemTransformer implements FilteredChoiceListAdapter.ChooseItemTransformer<String> {

            @Override
            public String getLabel(String item) {
                return item;
            }

            @Override
            public String getKey(String item) {
                return item;
            }

            @Override
            public List<String> getLabels(List<String> selectedItems) {
                return selectedItems;
            }

            @Override
            public List<String> getKeys(List<String> items) {
                return items;
            }
        }
    }


    /**
     *
     * AbstractChoicesSource it is proxy for implementations that has to create data for choices dialog.
     * Basically it create dialog for Multi-Choice control.
     * There is two ways to create dialog:
     *  <ul>
     *      <li>for control configuration, when all data is static</li>
     *      <li>data source choices. When control choices are situated on data source table</li>
     *  </ul>
     *  Basically every data source choices call request to get actual data, but static ones show dialog right away.
     */
    abstract static class AbstractChoicesSource<T> {

        /**
         * Called by showChoicesDialog with the control's options; implementations open the dialog
         * at once or after loading.
         */
        public abstract void showDialog(Set<String> data);

        public abstract void refresh();

        public abstract void cancelLoading();

        /**
         * Called from setValue with the new data so the source's checked keys follow the value.
         */
        public abstract void checkByLabels(List<String> labels);

        protected abstract FilteredChoiceListAdapter.ChooseItemTransformer<T> getItemTransformer();

        /**
         * Holding the context weakly keeps the choice source from keeping an activity alive.
         */
        private WeakReference<Context> contextRef;
        private MultipleChoiceList control;
        private SMultiChoiceView parentView;

        public AbstractChoicesSource(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
            contextRef = new WeakReference<>(context);
            this.control = control;
            this.parentView = multiChoiceView;
        }

        protected MultipleChoiceList getControl() {
            return control;
        }

        protected Context getContext() {
            // Returns the referent in either branch, so the result is null once the context has
            // been collected; callers such as loadDataFromDataSource check for null.
            return contextRef.isEnqueued() && contextRef.get() == null ? null : contextRef.get();
        }

        protected SMultiChoiceView getParentView() {
            return parentView;
        }

        /**
         * Builds the plain list dialog shared by static choices and the standard data-source mode.
         * Selection mode comes from the source's own control, and the dialog opens with the
         * recorded checked keys.
         */
        protected CustomListDialog createStandardDialog(final Collection<T> data, MultipleChoiceList multipleChoiceList) {
            final CustomListDialog dialog = new CustomListDialog(getContext());
            final boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
            final FilteredChoiceListAdapter.ChooseItemTransformer<T> transformer = getItemTransformer();
            final FilteredChoiceListAdapter<T> listAdapter = new FilteredChoiceListAdapter<>(
                    getContext(), isMultiChoice, data, null, transformer);

            dialog.setTitle(Utils.getLocalString("choicesButtonTitle"));

            // Same OK flow as the extended dialog: notify the user-input listener, dismiss, then
            // apply the adapter's checked items, logging any failure.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    Utils.getLocalString("okButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                UserInputListener listener = parentView.listener;
                                if (listener != null) {
                                    listener.onUserInput();
                                }

                                dialog.dismiss();
                                List<T> checkedItems = listAdapter.getCheckedItems();
                                onItemsSelected(checkedItems);
                            } catch (Exception exc) {
                                Log.e(TAG, "Error on choice dialog", exc);
                            }
                        }
                    });
            // Needs no body; AlertDialog dismisses itself after a button click, and the value is
            // left untouched.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    Utils.getLocalString("cancelButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            final List<String> checkedHashes = getCheckedHashes();
            listAdapter.setCheckedKeys(checkedHashes);
            dialog.getListView().setAdapter(listAdapter);
            // This empty view is not yet attached to any layout; addEmptyView in onShow attaches a
            // fresh one to the list's parent and uses it instead, because an AdapterView only
            // shows an empty view that is part of the hierarchy.
            dialog.getListView().setEmptyView(makeEmptyView());
            dialog.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            dialog.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FilteredChoiceListAdapter) dialog.getListView().getAdapter()).setCheckedKeys(null);
                }
            });
            dialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    addEmptyView((CustomListDialog) dialogInterface);
                }
            });

            return dialog;
        }

        /**
         * Records the keys of the chosen items so the next dialog opens with them checked;
         * subclasses then write the value.
         */
        protected void onItemsSelected(List<T> selectedItems) {
            final ArrayList<String> keys = getKeysForItems(selectedItems);
            setCheckedHashes(keys);
        }

        private ArrayList<String> getKeysForItems(List<T> selectedItems) {
            ArrayList<String> keys = new ArrayList<>();
            final FilteredChoiceListAdapter.ChooseItemTransformer<T> transformer = getItemTransformer();
            for (T selectedItem : selectedItems) {
                final String key = transformer.getKey(selectedItem);
                keys.add(key);
            }
            return keys;
        }

        /**
         * Inflates against the parent view for layout params without attaching it; the message is
         * fixed English text, not a localized string.
         */
        protected View makeEmptyView() {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.multichoice_empty_view, getParentView(), false);
            ((TextView) emptyView.findViewById(R.id.multichoice_empty_text_view)).setText("No data");
            return emptyView;
        }

        protected void addEmptyView(CustomListDialog dialog) {
            View emptyView = makeEmptyView();
            ((ViewGroup) dialog.getListView().getParent()).addView(emptyView);
            dialog.getListView().setEmptyView(emptyView);
        }


        /**
         * Stores the given list itself, so later changes to that list also change the checked
         * keys; it starts as an empty list.
         */
        void setCheckedHashes(List<String> checkedItemIds) {
            checkedHashes = checkedItemIds;
        }

        private List<String> checkedHashes = new ArrayList<>();

        List<String> getCheckedHashes() {
            return checkedHashes;
        }
    }

}
