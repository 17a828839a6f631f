/*
 * Drives the side-navigation layout. Setup fills the drawer header from the current user's login
 * info and the navigation settings, then builds the content and adds a settings tab when the
 * config asks for one. The presenter registers itself as the layout's user-change listener, so a
 * user change either starts a login or logs out. Login uses the configured login form when one is
 * set, or otherwise a dialog fragment whose success posts a sticky refresh event.
 */
package com.solrafen.norranex.ui.applayouts;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.ui.drawable.AsyncDrawable;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class SideNavigationPresenter extends NavigationPresenterImpl implements SideNavigationLayout.OnUserChangeListener {
    public SideNavigationPresenter(SideNavigationLayout layout, NorranexAppModule appModule) {
        super(layout, appModule);
    }


    @Override
    public void setup(AppCompatActivity activity, FormManager formManager, boolean fromRestoredState) {
        // Install the layout's view as the activity content first; the calls below configure that
        // same view.
        activity.setContentView(getLayout().getView());

        UserLoginInfo userInfo = getAppModule().getUserCredentialsProvider().getUserInfo();
        getLayout().setUserName(userInfo.getName());
        getLayout().setUserEmail(userInfo.getEmail());
        // Signed-in status is an identity check against the EMPTY_USER sentinel, not an equals
        // comparison.
        getLayout().setUserStatus(userInfo != UserLoginInfo.EMPTY_USER);

        // The login button shows only when a config exists and enables it for the first tab.
        boolean isShow = getAppModule().getConfig() != null && getAppModule().getConfig().isShowLoginButtonOnFirstTab();
        getLayout().setShowLoginButton(isShow);
        getLayout().setUserChangeListener(this);
        NavigationSettings navigationSettings = getAppModule().getConfig().getCanvasSettings().getNavigationSettings();
        // The header image is built from the navigation settings' URL with the activity's
        // resources.
        AsyncDrawable image = new AsyncDrawable(navigationSettings.getHeaderImageUrl(), activity.getResources());
        getLayout().setHeaderImage(image);
        boolean isShowUserInfo = navigationSettings.isShowSideNavigationUserInfo();
        getLayout().setShowUserInfo(isShowUserInfo);
        getLayout().applyActionBarNavigation(activity);
        makeContent(formManager, activity, fromRestoredState);
    }

    @Override
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean isOneFormOnTab) {
        // Action bar navigation is always applied with true, while the hamburger is enabled only
        // when the tab holds one form.
        actionBarPresenter.applyNavigation(activity, true);
        getLayout().setHamburgerEnabled(isOneFormOnTab);
    }

    @Override
    protected SideNavigationLayout getLayout() {
        // The cast holds because the constructor only accepts a SideNavigationLayout and hands it
        // to the superclass.
        return (SideNavigationLayout) super.getLayout();
    }

    @Override
    protected void makeContent(FormManager formManager, AppCompatActivity activity, boolean fromRestoredState) {
        super.makeContent(formManager, activity, fromRestoredState);
        // The settings tab is appended after the base content, and only when a config exists and
        // sets the flag.
        boolean isShowSettingsButtonOnFirstTab = getAppModule().getConfig() != null && getAppModule().getConfig().isShowSettingsButtonOnFirstTab();
        if(isShowSettingsButtonOnFirstTab) {
            getLayout().addSettingsTab(activity);
        }
    }

    @Override
    public void onUserChange() {
        UserLoginInfo userInfo = getAppModule().getUserCredentialsProvider().getUserInfo();
        // The EMPTY_USER sentinel means nobody is signed in, so the change request becomes a
        // login.
        if(userInfo == UserLoginInfo.EMPTY_USER) {
            Config config = getAppModule().getConfig();
            // A non-blank default login form id is pushed onto the global form manager; otherwise
            // a LoginFragment dialog is shown.
            if(StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
                NorranexApplication.getFormManager().pushForm(sFormValue);
            } else {
                // The view's context is cast to Activity to reach its fragment manager, which
                // requires that the view was created with an Activity context.
                Activity activity = (Activity) getLayout().getView().getContext();
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                LoginFragment loginFragment = new LoginFragment();
                loginFragment.setLoginListener(new LoginListener() {
                    @Override
                    public void onLogin(UserLoginInfo userInfo) {
                        // A successful login refreshes the whole app rather than updating the
                        // header directly.
                        refreshApp();
                    }
                });
                loginFragment.show(ft, "user_info_fragment");
            }
        } else {
            // Any signed-in user is logged out.
            LoginUtils.logout();
        }
    }

    protected void refreshApp() {
        // Posted sticky so that subscribers registering after the post still receive the refresh.
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }

}
