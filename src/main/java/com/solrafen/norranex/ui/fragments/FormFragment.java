/*
 * Hosts a FormView built from the application Config inside a Fragment, and connects it to the
 * fragment lifecycle, the action bar menu, ads, the login flow and refresh broadcasts.
 * onCreateView builds the FormView and either restores its serialized state or applies the initial
 * behaviour. onViewCreated shows ads and registers a local refresh receiver, which onDestroyView
 * unregisters. The menu is rebuilt in onPrepareOptionsMenu from two groups, and
 * onOptionsItemSelected dispatches on those group and item ids. Group 1000 holds custom items
 * added through the AppMenuProvider methods, and group 100 holds Submit, Clear, Save and Reset
 * items chosen from the form control type.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ads.SAds;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FormFragment extends Fragment implements LoginListener, AppMenuProvider, FormView.NeedLoginListener, FormView.OnChangeTitleListener {
    private static final String TAG = FormFragment.class.getSimpleName();
    /**
     * Key for the FormView's serialized state in the saved-instance Bundle; onSaveInstanceState
     * writes it and onCreateView reads it back.
     */
    public static final String FORM_VIEW_STATE_KEY = FormView.class.getSimpleName() + "_state";

    /**
     * Broadcast action built from this class's canonical name plus ".REFRESH"; senders must use
     * this constant for RefreshReceiver to match.
     */
    public static final String REFRESH_ACTION = FormFragment.class.getCanonicalName().concat(".REFRESH");

    /**
     * Created in onViewCreated and unregistered in onDestroyView, so it is registered only while
     * the fragment's view exists.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * Stays null when no Config was available in onCreateView, and is set back to null in
     * onDestroyView; most callbacks check for null before using it.
     */
    private FormView formView = null;

    /**
     * Items supplied through addCustomMenuItem(s); they persist across menu rebuilds and become
     * group 1000 entries in fillCustomMenuItems.
     */
    private List<CustomMenuItem> customMenuItems = new ArrayList<CustomMenuItem>();
    /**
     * Maps each generated custom item id to its action; it is cleared and refilled on every
     * fillCustomMenuItems call.
     */
    private HashMap<Integer, Runnable> customMenuItemsActions = new HashMap<Integer,Runnable>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Required so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.base_fragment, container, false);
        Config config = NorranexApplication.getConfig();
        // Without a Config the base layout is returned as inflated and formView stays null, so the
        // menu gets only custom items.
        if (config != null) {
            formView = new FormView(getActivity());
            View formViewLayout = view.findViewById(R.id.form_view);
            ViewUtils.replaceView(formViewLayout, formView);
            // Registers this fragment for login requests, title changes and menu items;
            // onDestroyView clears all three so the FormView keeps no reference to this fragment.
            formView.setNeedLoginListener(this);
            formView.setChangeTitleListener(this);
            formView.setAppMenuProvider(this);

            Bundle arguments = getArguments();
            FormFragmentHelper helper = new FormFragmentHelper(config, arguments);
            helper.initFormView(formView);

            // On recreation the saved state is loaded, so applyBehaviourToForm runs only on a
            // fresh creation and does not overwrite restored data.
            if (savedInstanceState != null) {
                Serializable formState = savedInstanceState.getSerializable(FORM_VIEW_STATE_KEY);
                formView.loadState(formState);
            } else {
                helper.applyBehaviourToForm(formView);
            }

            // Uses the focused child when there is one, otherwise the FormView itself, as the view
            // whose window token hides the keyboard.
            View focusView = formView.getFocusedChild() != null ? formView.getFocusedChild() : formView;

            Utils.hideKeyboard(getActivity(), focusView);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        FormManager.NavigationAction navigationActionTo = (FormManager.NavigationAction) getArguments().get("action_to");
        // Ads are shown only for these five navigation actions; any other action_to value, such as
        // DOCUMENT_UPLOAD_PDF_EDIT, skips showAd.
        if(navigationActionTo == FormManager.NavigationAction.DEFAULT || navigationActionTo == FormManager.NavigationAction.CHANGE_TAB || navigationActionTo == FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT || navigationActionTo == FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW || navigationActionTo == FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK) {
            showAd(view);
        }

        refreshReceiver = new RefreshReceiver();
        // Registered with the LocalBroadcastManager for the application context, so only
        // in-process broadcasts with REFRESH_ACTION reach it.
        LocalBroadcastManager.getInstance(NorranexApplication.getContext()).registerReceiver(refreshReceiver, new IntentFilter(REFRESH_ACTION));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Config config = NorranexApplication.getConfig();
        String titleText = this.formView != null ? this.formView.getTitle() : null;
        // Falls back to the app name when the form has no title or no FormView exists.
        if (StringUtils.isEmpty(titleText) && config != null){
            titleText = config.getAppName();
        }

        ActionBarPresenter actionBarPresenter = NorranexApplication.getInstance().getAppModule().getActionBarPresenter();
        actionBarPresenter.setTitle(getActivity(), titleText);
    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        if (formView != null) {
            // Pending activity results are delivered before formView.onResume so the form sees
            // them as it resumes.
            sendActivityResults();
            formView.onResume();
        }

        SAds.resume();
        super.onResume();
    }

    public void sendActivityResults() {
        formView.sendActivityResults(getActivityResults());
    }

    /**
     * Reads the finished results from the shared ActivityResultBus and clears them, so a later
     * onResume does not deliver the same results again.
     */
    private Collection<SBundle> getActivityResults() {
        Map<Integer, SBundle> activityForRequestData = ActivityResultBus.getInstance().getFinishedResults();
        ActivityResultBus.getInstance().clearFinishedResults();
        return activityForRequestData.values();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        if(formView != null) {
            // State is saved before teardown so the form can be restored when the view is
            // recreated.
            formView.saveFormState();
            formView.onDestroyView();
            formView.setNeedLoginListener(null);
            formView.setChangeTitleListener(null);
            formView.setAppMenuProvider(null);
        }

        SAds.destroy();

        LocalBroadcastManager.getInstance(NorranexApplication.getContext()).unregisterReceiver(refreshReceiver);

        // Cleared so that later callbacks such as goBack and onPrepareOptionsMenu treat the form
        // as absent.
        formView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if (formView != null) {
            formView.onPause();
        }
        SAds.pause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        if (formView != null) {
            outState.putSerializable(FORM_VIEW_STATE_KEY, formView.getState());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires a connection, a Config and no ad-removal purchase. The interstitial is shown only
     * when the application-wide counter has reached randomBound, and the counter is then reset to
     * 0. For example, with randomBound 5, a count of 5 shows the ad and resets it, while a count
     * of 4 shows nothing. The banner is decided separately by the current control's AdSettings.
     */
    private void showAd(View view) {
        if (Utils.isConnected()) {
            NorranexApplication norranexApplication = NorranexApplication.getInstance();
            Config config = NorranexApplication.getConfig();
            if (config != null) {
                if (!PurchaseHelper.isAdRemovePurchased()) {
                    InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
                    if (interstitialAdSettings != null && interstitialAdSettings.getRandomBound() > 0) {
                        int adBoundsCount = norranexApplication.getAdBoundsCount();
                        if (adBoundsCount >= interstitialAdSettings.getRandomBound()) {
                            SAds.showInterstitial(getActivity(), interstitialAdSettings.getAdUnitId());
                            Log.d(TAG, "Ad show: " + adBoundsCount + " : " + formView.getControl().toString());
                            norranexApplication.setAdBoundsCount(0);
                        }
                    }

                    AdSettings adSettings = formView.getControl().getAdSettings();
                    if (adSettings != null && adSettings.isShowFixedBannerAd()) {
                        // Only the exact value "bottom" selects ad_bottom; any other value,
                        // including null, places the banner in ad_top.
                        LinearLayout layout = "bottom".equals(adSettings.getFixedPosition()) ?
                                (LinearLayout) view.findViewById(R.id.ad_bottom) :
                                (LinearLayout) view.findViewById(R.id.ad_top);
                        SAds.showBanner(layout, adSettings.getAdUnitId());
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Null means no branch here handled the item, so it is passed to the superclass below.
        Boolean result = null;

        // Home is consumed even when there is no FormView.
        if (item.getItemId() == android.R.id.home) {
            if (formView != null) {
                formView.goBack(false);
            }
            result = true;
        } else if (item.getGroupId() == 1000) {
            //custom item
            Runnable action = customMenuItemsActions.get(item.getItemId());
            if (action != null) {
                action.run();
            }
            result = true;
        } else if (item.getGroupId() == 100) {
            //standard button
            switch (item.getItemId()){
                case 101:{
                    formView.formSubmit();
                    result = true;
                } break;
                case 102: {
                    formView.formClear(true);
                    formView.resetSavedData();
                    result = true;
                } break;
                case 103: {
                    formView.formSave();
                    result = true;
                } break;
                case 104: {
                    formView.reset(true);
                    formView.resetSavedData();
                    result = true;
                } break;
            }
        }

        if (result == null) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Custom items are rebuilt even without a FormView, while standard items need its control.
        fillCustomMenuItems(menu);
        if (formView != null) {
            fillStandardMenuItems(menu);
        }
    }

    /**
     * Removes group 1000 first so repeated prepares do not duplicate items. Ids come from a
     * sequence seeded with 1001. A submenu holder takes an id but gets no action; only its
     * children are mapped. For example, item A without children and item B with children B1 and B2
     * use four consecutive ids: A, B's holder, B1, B2.
     */
    private void fillCustomMenuItems(Menu menu) {
        customMenuItemsActions.clear();
        Utils.Sequence sequence = new Utils.Sequence(1001);
        menu.removeGroup(1000);
        for (CustomMenuItem customItem : customMenuItems) {
            if (customItem.subMenu.isEmpty()) {
                int index = sequence.next();
                createMenuOption(menu, 1000, index, customItem.title, customItem.icon);
                customMenuItemsActions.put(index, customItem.action);
            } else {
                MenuItem subMenuHolder = createMenuSubMenuHolder(menu, 1000, sequence.next(), customItem.title, customItem.icon);
                for (CustomMenuItem customSubMenuItem : customItem.subMenu) {
                    int index = sequence.next();
                    createMenuOption(subMenuHolder.getSubMenu(), 1000, index, customSubMenuItem.title, customSubMenuItem.icon);
                    customMenuItemsActions.put(index, customSubMenuItem.action);
                }
            }
        }
    }

    /**
     * Removes group 100 first for the same reason. Item titles are localized strings with English
     * defaults. Each branch below picks which of the four items to show based on the control type.
     */
    private void fillStandardMenuItems(Menu menu) {
        menu.removeGroup(100);
        boolean needSubmitItem = false, needSaveItem = false, needClearItem = false, needResetItem = false;
        String saveItemTitle = Utils.getLocalString("saveButton", "Save");
        String clearItemTitle = Utils.getLocalString("clearButton", "Clear");
        String submitItemTitle = Utils.getLocalString("submitButton", "Submit");
        String resetItemTitle = Utils.getLocalString("resetButton", "Reset");

        // For a PDF form, Submit is shown unless the fragment was opened for
        // DOCUMENT_UPLOAD_PDF_EDIT; in that case Save is shown instead.
        if (PdfFormControl.isPdfFormControl(formView.getControl())) {
            PdfFormControl pdfControl = PdfFormControl.getPdfControl(formView.getControl());

            FormManager.NavigationAction navigationActionTo = (FormManager.NavigationAction) getArguments().get("action_to");
            if(navigationActionTo != FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
                needSubmitItem = true;
                if (StringUtils.isNotBlank(pdfControl.getSubmitButtonLabel())) {
                    submitItemTitle = pdfControl.getSubmitButtonLabel();
                }
            } else {
                needSaveItem = true;
            }
            needClearItem = pdfControl.isShowClearButton();
            needResetItem = pdfControl.isShowResetButton();
        } else if (formView.getControl() instanceof UniversalForm) {
            UniversalForm formButton = (UniversalForm) formView.getControl();
            // A calculator form gets only Clear.
            if (formButton.isCalculator()) {
                needClearItem = true;
            } else {
                // Submit or Save appears only if the form shows a submit button and it is either
                // on every page or the user is on the last page. A type other than 16 or 32 yields
                // neither item.
                if (formButton.isShowSubmitButton() && (formButton.isSubmitButtonOnEachPage() || isOnLastPage())) {
                    // 16: submit button, 32: save button
                    needSubmitItem = formButton.getSubmitButtonType() == 16;
                    needSaveItem = formButton.getSubmitButtonType() == 32;
                    if (StringUtils.isNotBlank(formButton.getSubmitButtonLabel())) {
                        submitItemTitle = formButton.getSubmitButtonLabel();
                    }
                }
                needClearItem = formButton.isShowClearButton();
                needResetItem = formButton.isShowResetButton();
            }
        } else if (formView.getControl() instanceof AbstractTableInput) {
            AbstractTableInput abstractTableInput = (AbstractTableInput)formView.getControl();
            needSaveItem = true;
            needClearItem = abstractTableInput.isShowClearButton();
            needResetItem = abstractTableInput.isShowResetButton();
        } else if(TableSelectionControl.isTableSelectionControl(formView.getControl()) || formView.getControl() instanceof AbstractListInput) {
            needSaveItem = true;
            needClearItem = true;
        }

        // Items are added in the order Save, Clear, Submit, Reset, all with order value 0.
        if (needSaveItem) {
            createMenuOption(menu, 100, 103, saveItemTitle, null);
        }
        if (needClearItem) {
            createMenuOption(menu, 100, 102, clearItemTitle, null);
        }
        if (needSubmitItem) {
            createMenuOption(menu, 100, 101, submitItemTitle, null);
        }
        if (needResetItem) {
            createMenuOption(menu, 100, 104, resetItemTitle, null);
        }
    }

    /**
     * Adds a submenu whose holder item is always shown as an action; when the text is not blank,
     * its title is shown too.
     */
    private MenuItem createMenuSubMenuHolder(Menu menu, int groupId, int itemId, String text, Drawable icon) {
        MenuItem subMenuHolder = menu.addSubMenu(groupId, itemId, 0, text).getItem();
        if (StringUtils.isNotBlank(text)) {
            subMenuHolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            subMenuHolder.setTitle(text);
        } else {
            subMenuHolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (icon != null) {
            subMenuHolder.setIcon(icon);
        }
        return subMenuHolder;
    }

    /**
     * Same display rules as the submenu holder, but for a plain item that onOptionsItemSelected
     * receives directly.
     */
    private MenuItem createMenuOption(Menu menu, int groupId, int itemId, String text, Drawable icon) {
        MenuItem item = menu.add(groupId, itemId, 0, text);
        if (StringUtils.isNotBlank(text)) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setTitle(text);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (icon != null) {
            item.setIcon(icon);
        }
        return item;
    }

    /**
     * True when the control has no page list or the current index is the last one; for example,
     * with 3 pages, index 2 returns true and index 1 returns false.
     */
    private boolean isOnLastPage() {
        List<NorranexPage> pages = formView.getControl().getPages();
        int currentPage = formView.getCurrentPage();
        return pages == null || currentPage == (pages.size() - 1);
    }

    /**
     * Delegates to the FormView with the flag set to true; formView must be non-null here.
     */
    public void saveFormData(Executor executor) {
        formView.saveFormData(executor, true);
    }

    @Override
    public void needLogin() {
        // Form data is stored to the database before leaving for login, so it is available after
        // the login completes.
        formView.storeFormDataToDatabase();
        Config config = NorranexApplication.getConfig();
        // A blank default login form id opens a LoginFragment dialog that reports back to onLogin;
        // otherwise the configured login form is pushed as a new form.
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setLoginListener(this);
            loginFragment.show(ft, "dialog");
        } else {
            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            NorranexApplication.getFormManager().pushForm(value);
        }
    }

    @Override
    public void onChangeTitle(Control control, int page, String title) {
        Activity activity = getActivity();
        // The callback can arrive while the fragment is detached, so the title is set only with a
        // live activity.
        if (activity != null) {
            NorranexApplication.getInstance().getAppModule().getActionBarPresenter().setTitle(activity, title);

            if (control instanceof UniversalForm) {
                UniversalForm formControl = (UniversalForm) control;
                if (!formControl.isSubmitButtonOnEachPage()) { //the submit item depends on the current page only when it isn't shown on each page
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onLogin(UserLoginInfo userLoginInfo) {
        // Called by the LoginFragment dialog after login; it submits the current form.
        formView.formSubmit();
    }

    /**
     * Gives the FormView's own back handling first priority. Otherwise the fragment navigates back
     * only when the current tab stack holds more than one form. It returns false when nothing was
     * handled, leaving the back press to the caller.
     */
    public boolean goBack() {
        boolean handled;
        if (formView != null && formView.onBackButtonPressed()) {
            handled = true;
        } else {
            handled = false;
            int itemsInCurrentTabStack = NorranexApplication.getFormManager().getCurrentTabSize();
            if (itemsInCurrentTabStack > 1 && formView != null) {
                formView.goBack(false);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void addCustomMenuItem(CustomMenuItem item) {
        customMenuItems.add(item);
        // Invalidating makes the framework call onPrepareOptionsMenu again, which rebuilds group
        // 1000 from the updated list.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void addCustomMenuItems(List<CustomMenuItem> items) {
        customMenuItems.addAll(items);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void clearAllCustomMenuItems() {
        // Skips invalidation when the list is already empty, avoiding a needless menu rebuild.
        if (!customMenuItems.isEmpty()) {
            customMenuItems.clear();
            getActivity().invalidateOptionsMenu();
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter already limits delivery to REFRESH_ACTION; the check compares the
            // action again before refreshing a live FormView.
            if (intent.getAction().equals(REFRESH_ACTION)) {
                if (formView != null) {
                    formView.refresh();
                }
            }
        }
    }
}
