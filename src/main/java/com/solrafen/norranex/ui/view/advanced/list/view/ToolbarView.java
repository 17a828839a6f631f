/*
 * Wires the buttons and optional search field of a list toolbar found inside a supplied view, and
 * shows or hides them according to an integer mode. The constructor stores flags and two
 * callbacks, then toolbarInit looks up each button, sets its localized label and routes its clicks
 * to onClick, which forwards them to the ActionListener. setMode stores the mode and calls
 * toolbarUpdate, which picks one apply method; normal mode asks the StateCallback which buttons to
 * show, while share and edit mode fix visibility themselves. The select-all button carries a
 * Boolean tag that the select-all modes switch and onClick passes on.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Toolbar view for Advanced List view
 */
public class ToolbarView extends ToolbarViewWrapper implements View.OnClickListener {
    /**
     * Root of every findViewById lookup, so its layout must contain all the button ids used in
     * toolbarInit and onClick.
     */
    private final View toolbarView;

    // 0 is the normal mode
    private int toolbarMode = 0;
    /**
     * Assigned only in toolbarInit; the visibility helpers dereference them, so toolbarUpdate must
     * not run before toolbarInit has.
     */
    private SystemButton toolbarAddButton, toolbarEditButton, toolbarRefreshButton, toolbarShareButton,
            toolbarCancelButton, toolbarDoneButton, selectAllButton, toolbarSendButton;
    /**
     * Assigned only when isShowSimpleSearch is true and stays null otherwise, which is why the
     * refresh branch of onClick checks that flag first.
     */
    private SEditTextView toolbarSearchField;
    private StateCallback stateCallback;
    private ActionListener actionListener;
    /**
     * Read only by applyNormalMode; unlike share, add and edit, refresh visibility is fixed at
     * construction and not asked of the StateCallback.
     */
    private boolean isShowRefresh;
    /**
     * Also guards the refresh branch of onClick, since the search field exists only when this is
     * true.
     */
    private boolean isShowSimpleSearch;
    /**
     * Used as the share label as given, without going through Utils.getLocalString like the other
     * labels.
     */
    private String shareButtonTitle;
    /**
     * Key under which InputHistoryManager attaches input history to the search field.
     */
    private String advancedControlId;

    public ToolbarView(View toolbarView,
                       StateCallback stateCallback,
                       ActionListener actionListener,
                       boolean isShowRefresh,
                       boolean isShowSimpleSearch,
                       boolean isShowAdvancedSearch,
                       boolean isShowSort,
                       String shareButtonTitle,
                       String advancedControlId) {
        this.toolbarView = toolbarView;
        this.stateCallback = stateCallback;
        this.actionListener = actionListener;
        this.isShowRefresh = isShowRefresh;
        this.isShowSimpleSearch = isShowSimpleSearch;
        this.shareButtonTitle = shareButtonTitle;
        this.advancedControlId = advancedControlId;
        // The fields above must be set first because toolbarInit reads shareButtonTitle,
        // isShowSimpleSearch and advancedControlId. The advanced-search and sort flags are not
        // stored and matter only here. No toolbarUpdate runs, so buttons keep their layout
        // visibility until setMode or toolbarUpdate is called.
        toolbarInit(isShowAdvancedSearch, isShowSort);
    }

    /**
     * Queried on every normal, select-all and deselect-all update, so its answers may change
     * between updates.
     */
    public interface StateCallback {
        boolean isShowEdit();

        boolean isShowShare();

        boolean isShowAdd();

        boolean isShowSelectAll();
    }

    /**
     * Receives every toolbar action; each method is called from a click, the keyboard search
     * action or the text watcher.
     */
    public interface ActionListener {
        void onAdvancedSearch();

        void onSimpleSearch(String searchTerm);

        void onRefresh();

        void onSort();

        void onEdit();

        void onShare();

        void onDone();

        void onAdd();

        void onCancel();

        void onSelectAll(boolean isSelectAll);

        void onSend();
    }


    /**
     * Sort, simple search and advanced search are shown only when their flag is true and otherwise
     * keep the layout's visibility; the other buttons are always wired, but their visibility is
     * left to toolbarUpdate.
     */
    public void toolbarInit(boolean isShowAdvancedSearch, boolean isShowSort) {
        // Init toolbar
        {
            toolbarAddButton = (SystemButton) toolbarView.findViewById(R.id.addToolbarButton);
            toolbarAddButton.setText(Utils.getLocalString("addButton", "Add"));
            toolbarAddButton.setOnClickListener(this);

            toolbarEditButton = (SystemButton) toolbarView.findViewById(R.id.editToolbarButton);
            toolbarEditButton.setText(Utils.getLocalString("editButton", "Edit"));
            toolbarEditButton.setOnClickListener(this);

            toolbarDoneButton = (SystemButton) toolbarView.findViewById(R.id.doneToolbarButton);
            toolbarDoneButton.setText(Utils.getLocalString("doneButton", "Done"));
            toolbarDoneButton.setOnClickListener(this);

            toolbarShareButton = (SystemButton) toolbarView.findViewById(R.id.shareToolbarButton);
            toolbarShareButton.setText(shareButtonTitle);
            toolbarShareButton.setOnClickListener(this);

            toolbarCancelButton = (SystemButton) toolbarView.findViewById(R.id.cancelToolbarButton);
            toolbarCancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
            toolbarCancelButton.setOnClickListener(this);

            toolbarSendButton = (SystemButton) toolbarView.findViewById(R.id.sendToolbarButton);
            toolbarSendButton.setText(Utils.getLocalString("sendButton", "Send"));
            toolbarSendButton.setOnClickListener(this);

            selectAllButton = (SystemButton) toolbarView.findViewById(R.id.selectAllButton);
            selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
            // True means the next tap selects all; onClick passes this tag to onSelectAll, and the
            // select-all and deselect-all modes switch it.
            selectAllButton.setTag(true);
            selectAllButton.setOnClickListener(this);
            toolbarRefreshButton = (SystemButton) toolbarView.findViewById(R.id.refreshToolbarButton);
            toolbarRefreshButton.setText(Utils.getLocalString("rssRefreshButton", "Refresh"));
            toolbarRefreshButton.setOnClickListener(this);

            if (isShowSort) {
                SystemButton toolbarSortButton = (SystemButton) toolbarView.findViewById(R.id.sortToolbarButton);
                toolbarSortButton.setText(Utils.getLocalString("sortButton", "Sort"));
                toolbarSortButton.setOnClickListener(this);
                toolbarSortButton.setVisibility(View.VISIBLE);
            }

            if (isShowSimpleSearch) {
                LinearLayout simpleSearchToolbar = (LinearLayout) toolbarView.findViewById(R.id.simpleSearchToolbar);
                simpleSearchToolbar.setVisibility(View.VISIBLE);

                Config config = NorranexApplication.getConfig();
                toolbarSearchField = (SEditTextView) simpleSearchToolbar.findViewById(R.id.simpleSearchInput);
                // Size is in raw pixels: initial text size minus 2, times the scale; e.g. size 16
                // and scale 1.5 give (16 - 2) * 1.5 = 21 px.
                toolbarSearchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((config.getInitTextSize() - 2.0F) * config.getScale()));
                toolbarSearchField.setHistoryEnabled(true);
                InputHistoryManager.setInputHistory(advancedControlId, toolbarSearchField);
                toolbarSearchField.setVisibility(View.VISIBLE);
                toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
                // Weight 1 lets the field take the remaining width, while the search button below
                // gets weight 0 and wraps its content.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                toolbarSearchField.setLayoutParams(params);
                toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
                toolbarSearchField.setSingleLine();
                // The search key on the keyboard is handled by editorActionListener and runs the
                // same search as the button.
                toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                toolbarSearchField.setOnEditorActionListener(editorActionListener);
                // Clearing the field triggers a refresh through textWatcher.
                toolbarSearchField.addTextChangedListener(textWatcher);

                SystemButton toolbarSimpleSearchButton = (SystemButton) simpleSearchToolbar.findViewById(R.id.simpleSearchButton);
                toolbarSimpleSearchButton.setVisibility(View.VISIBLE);
                toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));

                // Uses its own listener because the shared onClick switch has no case for this
                // button's id.
                toolbarSimpleSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.onSimpleSearch(toolbarSearchField.getText().toString());
                    }
                });
            }

            if (isShowAdvancedSearch) {
                SystemButton toolbarAdvancedSearchButton = (SystemButton) toolbarView.findViewById(R.id.advancedSearchToolbarButton);
                toolbarAdvancedSearchButton.setText(Utils.getLocalString("advSearchButton"));
                // Kept to one line and cut at the end so a long localized label cannot wrap in the
                // toolbar.
                toolbarAdvancedSearchButton.setSingleLine(true);
                toolbarAdvancedSearchButton.setEllipsize(TextUtils.TruncateAt.END);
                toolbarAdvancedSearchButton.setOnClickListener(this);
                toolbarAdvancedSearchButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * As a field initializer this runs before the constructor body, so the listener already exists
     * when toolbarInit attaches it. It returns true only for the search action, leaving other
     * actions to default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                actionListener.onSimpleSearch(textView.getText().toString());
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Both field initializers run before the constructor body, so textWatcher is ready when
     * toolbarInit adds it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Acts only when the text becomes empty, e.g. deleting the last character. When the
            // refresh button clears a field that held text, this also calls onRefresh before
            // onClick calls it again.
            if (StringUtils.isEmpty(s)) {
                actionListener.onRefresh();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * No range check: any value outside 1 to 5 falls to normal mode through the default branch of
     * toolbarUpdate.
     */
    @Override
    public void setMode(int toolbarMode) {
        this.toolbarMode = toolbarMode;
        toolbarUpdate();
    }

    @Override
    public int getMode() {
        return toolbarMode;
    }

    @Override
    public void toolbarUpdate() {
        // Modes 3 and 4 change only the select-all button and mode 5 changes nothing, so other
        // buttons keep whatever the previous mode set.
        switch (toolbarMode) {
            case 1: // share
                applyShareMode();
                break;
            case 2: // edit
                applyEditMode();
                break;
            case 3: // deselect all
                applyDeselectAllMode();
                break;
            case 4: // select all
                applySelectAllMode();
                break;
            case 5: // no items
                applyNoItemsMode();
                break;
            default:
                applyNormalMode();
                break;
        }
    }

    /**
     * Shows the multi-select controls (cancel, send, select-all) in place of the normal actions;
     * the select-all label and tag are left as last set.
     */
    protected void applyShareMode() {
        toolbarSetShareVisible(false);
        toolbarSetAddVisible(false);
        toolbarSetEditVisible(false);
        toolbarSetRefreshVisible(false);
        toolbarSetDoneVisible(false);
        toolbarSetCancelVisible(true);
        toolbarSetSendVisible(true);
        toolbarSelectAllVisible(true);
    }

    /**
     * Leaves Done as the only visible button of those this class manages.
     */
    protected void applyEditMode() {
        toolbarSetShareVisible(false);
        toolbarSetAddVisible(false);
        toolbarSetEditVisible(false);
        toolbarSetRefreshVisible(false);
        toolbarSetCancelVisible(false);
        toolbarSetSendVisible(false);
        toolbarSelectAllVisible(false);
        toolbarSetDoneVisible(true);
    }

    /**
     * Share, add and edit ask the callback on each call, so changes in list state appear after the
     * next update.
     */
    protected void applyNormalMode() {
        toolbarSetRefreshVisible(isShowRefresh);
        toolbarSetShareVisible(stateCallback.isShowShare());
        toolbarSetAddVisible(stateCallback.isShowAdd());
        toolbarSetEditVisible(stateCallback.isShowEdit());

        toolbarSetDoneVisible(false);
        toolbarSetCancelVisible(false);
        toolbarSetSendVisible(false);
        toolbarSelectAllVisible(false);
    }

    /**
     * Every button keeps the visibility the previous mode left.
     */
    protected void applyNoItemsMode() {
        //do nothing here
    }

    /**
     * Tag false makes the next tap pass false to onSelectAll; the button shows only if the
     * callback allows select-all.
     */
    protected void applyDeselectAllMode() {
        toolbarSelectAllVisible(stateCallback.isShowSelectAll());
        selectAllButton.setText(Utils.getLocalString("deselectAllButton", "Deselect All"));
        selectAllButton.setTag(false);
    }

    /**
     * Mirrors applyDeselectAllMode, restoring the label and a true tag so the next tap selects
     * all.
     */
    protected void applySelectAllMode() {
        toolbarSelectAllVisible(stateCallback.isShowSelectAll());
        selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        selectAllButton.setTag(true);
    }

    /**
     * Each helper uses GONE rather than INVISIBLE, so hidden buttons take no space in the toolbar.
     */
    private void toolbarSetEditVisible(boolean visible) {
        toolbarEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetShareVisible(boolean visible) {
        toolbarShareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetSendVisible(boolean visible) {
        toolbarSendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSelectAllVisible(boolean visible) {
        selectAllButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetRefreshVisible(boolean visible) {
        toolbarRefreshButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetAddVisible(boolean visible) {
        toolbarAddButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetCancelVisible(boolean visible) {
        toolbarCancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetDoneVisible(boolean visible) {
        toolbarDoneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the sort and advanced-search cases are reached only if
        // toolbarInit wired those buttons because their flags were true.
        switch (v.getId()) {
            case R.id.advancedSearchToolbarButton:
                actionListener.onAdvancedSearch();
                break;
            case R.id.sortToolbarButton:
                actionListener.onSort();
                break;
            case R.id.addToolbarButton:
                actionListener.onAdd();
                break;
            case R.id.editToolbarButton:
                actionListener.onEdit();
                break;
            case R.id.doneToolbarButton:
                actionListener.onDone();
                break;
            case R.id.cancelToolbarButton:
                actionListener.onCancel();
                break;
            case R.id.shareToolbarButton:
                actionListener.onShare();
                break;
            case R.id.sendToolbarButton:
                actionListener.onSend();
                break;
            case R.id.selectAllButton:
                // Unboxes the Boolean tag set in toolbarInit and switched by the select-all modes.
                final boolean isSelectAllMode = (Boolean) v.getTag();
                actionListener.onSelectAll(isSelectAllMode);
                break;
            case R.id.refreshToolbarButton:
                if (isShowSimpleSearch) {
                    // Clearing the field also makes textWatcher call onRefresh when the field held
                    // text.
                    toolbarSearchField.setText("");
                }
                actionListener.onRefresh();
                break;
            default:
                break;
        }
    }
}
