package com.solrafen.norranex.ui.applayouts;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.ui.listeners.TabChanger;
import com.solrafen.norranex.ui.view.FormManager;

/**
 * Puts the app's tabs into a navigation layout and makes it the activity's content.
 * The bottom tabs' presenter; SideNavigationPresenter adds the drawer's parts.
 */
public class NavigationPresenterImpl {

    private final NavigationLayout layout;
    private final NorranexAppModule appModule;

    public NavigationPresenterImpl(NavigationLayout layout, NorranexAppModule appModule) {
        this.layout = layout;
        this.appModule = appModule;
    }

    public void setup(AppCompatActivity activity, FormManager formManager, boolean fromRestoredState) {
        activity.setContentView(getLayout().getView());
        makeContent(formManager, activity, fromRestoredState);
    }

    /**
     * Shows the up button when the current tab has more than one form.
     */
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean isOneFormOnTab) {
        actionBarPresenter.applyNavigation(activity, !isOneFormOnTab);
    }

    protected NavigationLayout getLayout() {
        return layout;
    }

    protected NorranexAppModule getAppModule() {
        return appModule;
    }

    /**
     * Fills the layout with the tabs and registers its container with the form manager. A new (not
     * restored) screen starts with empty tab stacks; the activity opens the first tab
     * (NavigationLayout.setCurrentTab) once it receives the forms' broadcasts.
     */
    protected void makeContent(FormManager formManager, final AppCompatActivity activity, boolean fromRestoredState) {
        Config config = appModule.getConfig();
        layout.clear();
        layout.addTabs(config.getTabs());
        layout.setTabListener(new OnTabChangeListener() {
            @Override
            public void changeTab(int index, String controlId) {
                new TabChanger().changeTab(controlId, activity);
            }
        });
        formManager.registerContainer(layout.getContainerId());

        if (!fromRestoredState) {
            formManager.resetTabs();
            for (Control tab : config.getTabs()) {
                if (!(tab instanceof NavigationDivider)) {
                    formManager.addTab(tab);
                }
            }
            Control moreTab = config.getControlById(BottomNavigationLayout.MORE_TAB_ID);
            if (moreTab != null) {
                formManager.addTab(moreTab);
            }
        }
    }
}
