/*
 * Keeps one navigation stack of forms per tab and turns push, pop, reset and tab changes into
 * local broadcasts. Each broadcast carries the action "com.solrafen.norranex.NORRANEX_ACTION" with
 * the target control id, a direction (+1 forward, -1 back), the navigation actions, the container
 * id and any start extras. A tab must first be registered with addTab, and currentTab set through
 * changeTab or forceSetCurrentTab; before that, pushes are dropped. When an Activity is set, pop
 * and reset first go through executeAction, which can have the main FormFragment save its data
 * before the stack changes.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.fragments.FormFragment;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class FormManager {

    private static final String TAG = FormManager.class.getName();

    /**
     * Held weakly so this manager does not keep the Activity alive; executeAction treats a cleared
     * reference like no activity at all.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Maps a tab id to its stack. The top item is the form on screen, and the bottom item is the
     * tab's root form.
     */
    protected Map<String, Stack<NavigationStackItem>> stacks = new HashMap<String, Stack<NavigationStackItem>>();
    protected String currentTab;

    /**
     * Sent in every broadcast. It stays android.R.id.tabcontent until registerContainer replaces
     * it.
     */
    private int containerId = android.R.id.tabcontent;

    /**
     * Needs at least two items, so the root is still there for peek after the pop. The clone is
     * stored on the top item before it is popped, which lets sendBackBroadcastMessage return it as
     * resultValue. A result of true skips the save step in executeAction.
     */
    public void popForm(final SFormValue formValue, final boolean result) {
        if (currentTab != null && stacks.containsKey(currentTab) && stacks.get(currentTab).size() > 1) {
            executeAction(result, new Executor() {
                @Override
                public void execute() {
                    stacks.get(currentTab).peek().formValue = formValue.clone(formValue.getControlId());
                    popFormAction(result);
                }
            });
        }
    }

    public void pushForm(SFormValue sFormValue) {
        pushForm(sFormValue, NavigationAction.DEFAULT);
    }

    public void pushForm(SFormValue sFormValue, NavigationAction action) {
        pushForm(sFormValue, action, null, false);
    }

    public void pushForm(SFormValue sFormValue, NavigationAction action, Bundle startArguments) {
        pushForm(sFormValue, action, startArguments, false);
    }

    /**
     * Marks the item so that a later popForm with result true hands its form value back to the
     * form below.
     */
    public void pushFormForResult(SFormValue sFormValue, NavigationAction action) {
        pushForm(sFormValue, action, null, true);
    }

    public void pushFormForResult(SFormValue sFormValue, NavigationAction action, Bundle startArguments) {
        pushForm(sFormValue, action, startArguments, true);
    }

    /**
     * The tab must already have been added, since its stack is read straight from the map. An
     * empty stack gets a root form keyed by the tab id, broadcast forward; otherwise the current
     * top is broadcast again so it is shown.
     */
    public void changeTab(String tabId) {
        currentTab = tabId;
        if (stacks.get(currentTab).size() == 0) {
            pushForm(new SFormValue(tabId), NavigationAction.CHANGE_TAB);
        } else {
            NavigationStackItem currentItem = stacks.get(currentTab).peek();
            sendForwardBroadcastMessage(currentItem);
        }
    }

    /**
     * True only when the tab's stack holds just its root form.
     */
    public boolean isFirstFormForTab(String tabId) {
        return StringUtils.isNotBlank(tabId) && stacks.containsKey(tabId) && stacks.get(tabId).size() == 1;
    }

    /**
     * Unlike changeTab, this sends no broadcast. A null or unregistered tab leaves currentTab
     * unchanged and returns false.
     */
    public boolean forceSetCurrentTab(String tabId) {
        boolean result = false;
        if(tabId == null) {
            return false;
        }
        if (containsTab(tabId)) {
            currentTab = tabId;
            result = true;
            if (stacks.get(currentTab).size() == 0) {
                NavigationStackItem item = new NavigationStackItem(new SFormValue(tabId), NavigationAction.CHANGE_TAB, null, false);
                stacks.get(currentTab).push(item);
            }
        }
        return result;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public boolean containsTab(String tabId) {
        return stacks.containsKey(tabId);
    }

    /**
     * Runs through executeAction with isResult false, so the fragment's save step happens before
     * the stack is cut back to its root.
     */
    public void resetCurrentForm() {
        if (currentTab != null && stacks.containsKey(currentTab) && stacks.get(currentTab).size() > 1) {
            executeAction(false, new Executor() {
                @Override
                public void execute() {
                    resetCurrentFormAction();
                }
            });
        }
    }

    public int getCurrentTabSize() {
        return currentTab != null && stacks.containsKey(currentTab) ? stacks.get(currentTab).size() : 0;
    }

    /**
     * Returns null when there is no current tab. A registered but empty stack makes peek throw
     * EmptyStackException, so callers need a root pushed first.
     */
    public SFormValue getCurrentValue() {
        return currentTab != null && stacks.containsKey(currentTab) ? stacks.get(currentTab).peek().formValue : null;
    }

    public void addTab(Control norranexButton) {
        addTab(norranexButton.getControlId());
    }

    /**
     * Does nothing for an existing tab, so a stack already built is kept.
     */
    public void addTab(String controlId) {
        if (!stacks.containsKey(controlId)) {
            stacks.put(controlId, new Stack<NavigationStackItem>());
        }
    }

    /**
     * Does not clear currentTab. If the current tab is removed, later pushes are dropped until
     * another tab becomes current.
     */
    public void removeTab(String controlId) {
        if (stacks.containsKey(controlId)) {
            stacks.remove(controlId);
        }
    }

    public void resetTabs() {
        stacks.clear();
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Runs the executor at once when there is no live activity or this is a result pop. Otherwise
     * it hands the executor to the fragment tagged "mainFragment" through saveFormData. Any
     * exception, such as a missing fragment or one of another type, is logged, and the executor is
     * run directly, so the navigation still happens.
     */
    public void executeAction(boolean isResult, final Executor executor) {
        if (activityRef == null || activityRef.get() == null || isResult) {
            executor.execute();
        } else {
            try {
                FormFragment fragment = (FormFragment) activityRef.get().getFragmentManager().findFragmentByTag("mainFragment");
                fragment.saveFormData(executor);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                executor.execute();
            }
        }

    }

    public void registerContainer(int containerId) {
        this.containerId = containerId;
    }


    /**
     * Silently does nothing when no tab is current or the current tab was never added.
     */
    private void pushForm(SFormValue sFormValue, NavigationAction action, Bundle startArguments, boolean isForResult) {
        if (currentTab != null && stacks.containsKey(currentTab)) {
            NavigationStackItem item = new NavigationStackItem(sFormValue, action, startArguments, isForResult);
            stacks.get(currentTab).push(item);
            sendForwardBroadcastMessage(item);
        }
    }

    /**
     * Only an item pushed for result and popped with result true sends its form value back as
     * resultValue, together with its own start arguments as return_start_extras. The destination's
     * start arguments travel as start_extras.
     */
    private void sendBackBroadcastMessage(NavigationStackItem from, NavigationStackItem to, boolean resultIsSuccess) {
        Intent intent = new Intent("com.solrafen.norranex.NORRANEX_ACTION");
        intent.putExtra("controlId", to.formValue.getControlId());
        intent.putExtra("navigationDirection", -1);
        intent.putExtra("navigation_action_to", to.action);
        intent.putExtra("navigation_action_from", from.action);
        intent.putExtra("containerId", containerId);

        if (from.isForResult && resultIsSuccess) {
            intent.putExtra("resultValue", from.formValue);
            if (from.extras != null && !from.extras.isEmpty()) {
                intent.putExtra("return_start_extras", from.extras);
            }
        }
        if (to.extras != null && !to.extras.isEmpty()) {
            intent.putExtra("start_extras", to.extras);
        }
        LocalBroadcastManager.getInstance(NorranexApplication.getContext()).sendBroadcast(intent);
    }

    private void sendForwardBroadcastMessage(NavigationStackItem navigationStackItem) {
        Intent intent = new Intent("com.solrafen.norranex.NORRANEX_ACTION");
        intent.putExtra("controlId", navigationStackItem.formValue.getControlId());
        intent.putExtra("navigationDirection", 1);
        intent.putExtra("navigation_action_to", navigationStackItem.action);
        intent.putExtra("containerId", containerId);

        if (navigationStackItem.extras != null && !navigationStackItem.extras.isEmpty()) {
            intent.putExtra("start_extras", navigationStackItem.extras);
        }
        LocalBroadcastManager.getInstance(NorranexApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * After the pop, the destination is the new top, which popForm's size check guarantees exists.
     */
    private void popFormAction(boolean result) {
        if (stacks.containsKey(currentTab)) {
            NavigationStackItem from = stacks.get(currentTab).pop();
            NavigationStackItem to = stacks.get(currentTab).peek();
            sendBackBroadcastMessage(from, to, result);
        }
    }
    /**
     * Pops every form above the root and resets the inner server filters of each popped form's
     * control id. It then broadcasts forward to the root so the root is shown again.
     */
    private void resetCurrentFormAction() {
        if (stacks.containsKey(currentTab)) {
            while (stacks.get(currentTab).size() > 1) {
                NavigationStackItem stackItem = stacks.get(currentTab).pop();
                if (stackItem.formValue != null) {
                    String controlId = stackItem.formValue.getControlId();
                    Utils.resetAllInnerServerFilters(controlId);
                }
            }
            sendForwardBroadcastMessage(stacks.get(currentTab).peek());
        }
    }

    /**
     * Sent in broadcasts as navigation_action_to and navigation_action_from, so receivers can tell
     * how a form was reached.
     */
    public static enum NavigationAction {
        DEFAULT,
        CHANGE_TAB,
        NAVIGATION_BUTTON_CLICK,
        ENTER_TABLE_ADD_FORM,
        ENTER_TABLE_EDIT_FORM,
        ENTER_TABLE_SELECTION,
        ADVANCED_CONTROL_ENTER_DETAIL_VIEW,
        ADVANCED_CONTROL_ADD_OR_EDIT,
        NEAR_BY_CATEGORY_ENTER,
        NEAR_BY_ITEM_ENTER,
        NEAR_BY_MAP_VIEW_ENTER,
        NEAR_BY_REVIEW_LIST_ENTER,
        DOCUMENT_UPLOAD_PDF_EDIT,
        FROM_EXTERNAL_APP,
        SELECT_ADDRESS_FROM_LIST,
        SELECT_CREDIT_CARD_FROM_LIST,
        ADD_CREDIT_CARD_FORM
    }

    /**
     * Holds one stack entry. Its fields are public, and popForm overwrites formValue in place
     * before popping.
     */
    public static class NavigationStackItem implements Serializable {

        private static final long serialVersionUID = 2489382018347658L;
        public SFormValue formValue;
        public NavigationAction action;
        public boolean isForResult;

        public Bundle extras;

        public NavigationStackItem(SFormValue formValue, NavigationAction action, Bundle startArguments, boolean isForResult) {
            this.formValue = formValue;
            this.action = action;
            this.isForResult = isForResult;
            this.extras = startArguments;
        }
    }

}
