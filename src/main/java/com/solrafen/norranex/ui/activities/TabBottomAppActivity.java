/*
 * Hosts the loaded app. render() inflates the root layout, picks a side drawer or bottom tabs from
 * the config's navigation type, wires the navigation presenter and the action bar, and opens the
 * first tab. Opening waits until the activity is resumed, because the navigation broadcast
 * receiver is registered only then; firstTabPending carries an earlier request over to onResume.
 * App-wide events arrive by EventBus between onStart and onStop, most of them sticky and removed
 * once taken. Load results rebuild the screen, refresh and login changes start a reload behind a
 * progress dialog, and form stack changes redo the navigation. Results of activities started by
 * forms are stored in ActivityResultBus.
 */
package com.solrafen.norranex.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.application.service.AppLoaderService;
import com.solrafen.norranex.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.iap.PurchasesInfo;
import com.solrafen.norranex.iap.SkuDetails;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.applayouts.BottomNavigationLayout;
import com.solrafen.norranex.ui.applayouts.DecorationLayoutProvider;
import com.solrafen.norranex.ui.applayouts.NavigationLayout;
import com.solrafen.norranex.ui.applayouts.NavigationPresenterImpl;
import com.solrafen.norranex.ui.applayouts.RootViewHolderImpl;
import com.solrafen.norranex.ui.applayouts.SideNavigationLayout;
import com.solrafen.norranex.ui.applayouts.SideNavigationPresenter;
import com.solrafen.norranex.ui.fragments.FormFragment;
import com.solrafen.norranex.ui.fragments.SubscriptionsDialogFragment;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.StartupManager;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The app screen: the tabs of the config (bottom tabs or side drawer) around the forms, which come as
 * fragments ("mainFragment") by the form manager's broadcasts. It hands the results of the activities
 * that the forms start to ActivityResultBus and loads the app again when asked to.
 */
public class TabBottomAppActivity extends RxPermissionDispatcherActivity {

    /**
     * Registered in onResume and unregistered in onPause, so form broadcasts are handled only
     * while the activity is in front.
     */
    private NavigationBroadcastReceiver navigationReceiver;
    /**
     * Lives as long as the activity; every render restores its purchases info again.
     */
    private final PurchaseHelper purchaseHelper = new PurchaseHelper();
    private NorranexAppModule appModule;
    /**
     * Replaced on each render and null until the first one, which is why the menu, back and event
     * handlers check for null.
     */
    private NavigationLayout navigationLayout;
    private NavigationPresenterImpl navigationPresenter;
    /**
     * Non-null only while a reload runs; it also makes renderApp() do nothing until the load ends.
     */
    private ProgressDialog reloadProgress;
    /**
     * True only between onResume and onPause; openFirstTab uses it to decide whether it can open a
     * tab now.
     */
    private boolean resumed;
    /**
     * Set when openFirstTab was called while paused; onResume then calls it again.
     */
    private boolean firstTabPending;
    /**
     * Kept only on a fresh start with no saved state and cleared once handled, so a recreated
     * activity does not repeat the startup.
     */
    private Intent startupIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the config check reports true, nothing below runs, so the receiver and appModule stay
        // null.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        navigationReceiver = new NavigationBroadcastReceiver(this);
        // The form manager gets this activity before render, whose navigation setup uses the form
        // manager.
        NorranexApplication.getFormManager().setActivity(this);
        if (savedInstanceState == null && StartupManager.isCustomStartup(getIntent())) {
            startupIntent = getIntent();
        }
        // After a restore, render skips opening the first tab, so the restored screen stays as it
        // was.
        render(savedInstanceState != null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart makes sticky events posted while the activity was stopped arrive
        // on the next start.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(navigationReceiver,
                new IntentFilter("com.solrafen.norranex.NORRANEX_ACTION"));
        // Set only after the receiver is registered, so the pending tab opened just below reaches
        // it.
        resumed = true;
        // the current location (SavedCurrentLocationStrategy keeps it) follows the device while the app shows
        LocationProvider.getStrategy().subscribeToUpdates();
        if (firstTabPending) {
            openFirstTab();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so no tab opens once the receiver has been taken away.
        resumed = false;
        LocationProvider.getStrategy().unsubscribeToUpdates();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigationReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the reload dialog from outliving the activity's window.
        dismissReloadProgress();
        super.onDestroy();
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    /**
     * Builds the app screen anew from the loaded app, on the first tab.
     */
    public void renderApp() {
        // Ignored while a reload runs; the AppLoadedMessage handler renders once the load ends.
        if (reloadProgress == null) {
            render(false);
        }
    }

    private void render(boolean fromRestoredState) {
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        // The module is read anew on each render, so a reload picks up the new config.
        appModule = NorranexApplication.getInstance().getAppModule();
        Config config = appModule.getConfig();
        FormManager formManager = NorranexApplication.getFormManager();

        View tray = getLayoutInflater().inflate(R.layout.app_activity_layout, (ViewGroup) getWindow().getDecorView(), false);
        RootViewHolderImpl holder = new RootViewHolderImpl(tray);
        setSupportActionBar(holder.getToolbar());
        DecorationLayoutProvider layoutProvider = new DecorationLayoutProvider(config.getAppTheme());
        // Only SIDE_NAVIGATION gives a drawer; every other type gets bottom tabs.
        if (config.getCanvasSettings().getNavigationSettings().getNavigationType() == NavigationSettings.SIDE_NAVIGATION) {
            SideNavigationLayout sideLayout = new SideNavigationLayout(holder, layoutProvider);
            navigationLayout = sideLayout;
            navigationPresenter = new SideNavigationPresenter(sideLayout, appModule);
        } else {
            navigationLayout = new BottomNavigationLayout(holder, layoutProvider);
            navigationPresenter = new NavigationPresenterImpl(navigationLayout, appModule);
        }

        purchaseHelper.restorePurchasesInfo();
        navigationPresenter.setup(this, formManager, fromRestoredState);
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        actionBarPresenter.applyStyle(this, config.getAppTheme());
        applyNavigation();

        // Only a fresh render opens the first tab; a restored render keeps the current one.
        if (!fromRestoredState) {
            openFirstTab();
        }
    }

    /**
     * Opens the first tab (and a document that another app opened with this one) once the activity
     * receives the forms' broadcasts.
     */
    private void openFirstTab() {
        // Called while paused, this only marks the tab as pending; once resumed it opens tab 0 and
        // runs any kept startup intent, once.
        firstTabPending = !resumed;
        if (resumed) {
            navigationLayout.setCurrentTab(0);
            if (startupIntent != null) {
                StartupManager.doStartup(this, startupIntent, NewNorranexRequestor.getSharedInstance());
                startupIntent = null;
            }
        }
    }

    private void applyNavigation() {
        // A tab holding at most one form counts as a single form for the presenter, and the
        // options menu is then rebuilt.
        boolean isOneFormOnTab = NorranexApplication.getFormManager().getCurrentTabSize() <= 1;
        navigationPresenter.applyNavigation(this, appModule.getActionBarPresenter(), isOneFormOnTab);
        invalidateOptionsMenu();
    }

    private FormFragment getMainFragment() {
        return (FormFragment) getFragmentManager().findFragmentByTag("mainFragment");
    }

    @Override
    public void onBackPressed() {
        // Back is offered first to the navigation layout, then to the form fragment's own history,
        // and only then to the module's exit behaviour, or a plain finish when no app was
        // rendered.
        if (navigationLayout != null && navigationLayout.backButtonPressed()) {
            return;
        }
        FormFragment fragment = getMainFragment();
        if (fragment == null || !fragment.goBack()) {
            if (appModule != null) {
                appModule.getExitBehaviour().exit(this);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // appModule is null when onCreate stopped at the config check, and then no menu is
        // inflated.
        if (appModule != null) {
            getMenuInflater().inflate(appModule.getActionBarPresenter().getMenu(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (appModule != null) {
            appModule.getActionBarPresenter().configureMenu(this, menu, appModule, appModule.getConfig(),
                    NorranexApplication.getFormManager(), R.id.menu_settings);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation layout sees each item first; the action bar presenter gets only what it
        // did not take.
        if (navigationLayout != null && navigationLayout.optionsItemSelected(item)) {
            return true;
        }
        if (appModule != null && appModule.getActionBarPresenter().processMenuItemClick(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ================= activity results ==============================

    /**
     * Keeps the result for the control that started the activity (ActivityResultBus); the form gets it
     * when it resumes, or at once with forceSendActivityResults().
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results whose request code the bus does not know are dropped here.
        SBundle bundle = ActivityResultBus.getInstance().getData(requestCode);
        if (bundle != null) {
            bundle.setResultCode(resultCode);
            bundle.setData(data);
        }
    }

    public void forceSendActivityResults() {
        FormFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.sendActivityResults();
        }
    }

    // ================= loading the app again ==============================

    private void reload(AppLoadRequest request) {
        if (reloadProgress == null) {
            // One dialog per reload: a second request while it shows starts the service again
            // without another dialog. The dialog is indeterminate and cannot be cancelled.
            reloadProgress = ProgressDialog.show(this, null, Utils.getLocalString(this, "loadingLabel", R.string.loadingLabel), true, false);
        }
        AppLoaderService.startService(this, request);
    }

    private AppLoadRequest createRequestForCurrentApp() {
        AppLoadRequest current = appModule.getAppLoadRequest();
        // The request reuses the current app id and branch and is marked as branch-selected.
        AppLoadRequest request = new AppLoadRequest(current.getAppId(), current.getBranch());
        request.setBranchSelected(true);
        return request;
    }

    private void dismissReloadProgress() {
        if (reloadProgress != null) {
            reloadProgress.dismiss();
            reloadProgress = null;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.AppLoadedMessage message) {
        // Sticky events stay in the bus until removed; removing them first keeps a later
        // registration from handling the same load again.
        EventBus.getDefault().removeStickyEvent(message);
        dismissReloadProgress();
        // The rebuilt screen starts on the first tab.
        render(false);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.AppLoadError message) {
        EventBus.getDefault().removeStickyEvent(message);
        dismissReloadProgress();
        BaseSplashScreen.showLoadError(this, message.exception, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the error dialog's button, the config check runs again; its result is not
                // used here.
                Utils.checkConfigAndGoodbye(TabBottomAppActivity.this);
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.AppUpdateRequest message) {
        EventBus.getDefault().removeStickyEvent(message);
        dismissReloadProgress();
        BaseSplashScreen.askForUpdate(this, message.request);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.RefreshAppRequestEvent message) {
        EventBus.getDefault().removeStickyEvent(message);
        new AlertDialog.Builder(this)
                .setMessage(Utils.getLocalString(this, "refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, message.appName))
                .setPositiveButton(Utils.getLocalString(this, "okButton", R.string.okButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLoadRequest request = new AppLoadRequest(message.appId, message.branch);
                        request.setBranchSelected(true);
                        request.setUpdateState(1);
                        // The reload starts only when the user confirms; Cancel leaves the app as
                        // it is.
                        reload(request);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.RefreshApplication message) {
        EventBus.getDefault().removeStickyEvent(message);
        // Without a rendered app there is no current request to reload, so the event is dropped.
        if (appModule != null) {
            reload(createRequestForCurrentApp());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UserInfoChanged message) {
        EventBus.getDefault().removeStickyEvent(message);
        // Reload only when the module says this login change needs it; otherwise the options menu
        // is rebuilt for the new login.
        if (appModule != null && appModule.shouldReloadAfterLoginChange(message.loginInfo)) {
            reload(createRequestForCurrentApp());
        } else {
            invalidateOptionsMenu();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.FormStackChanged message) {
        EventBus.getDefault().removeStickyEvent(message);
        // Before the first render there is no presenter, so the change is dropped.
        if (navigationPresenter != null) {
            applyNavigation();
        }
    }

    // ================= purchases ==============================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.NeedSubscription message) {
        Config config = NorranexApplication.getConfig();
        PurchasesInfo purchasesInfo = NorranexApplication.getInstance().getPurchasesInfo();
        List<SkuDetails> products = new ArrayList<>();
        if (config != null && config.getPurchaseConfig() != null && purchasesInfo != null) {
            // Only subscriptions marked available that have store details in purchasesInfo are
            // offered; without a config, purchase config or purchases info, the dialog opens with
            // an empty list.
            for (PurchaseConfig.Subscription subscription : config.getPurchaseConfig().getSubscriptions().values()) {
                SkuDetails skuDetails = purchasesInfo.getSkuDetails(subscription.getProductId());
                if (subscription.isAvailable() && skuDetails != null) {
                    products.add(skuDetails);
                }
            }
        }
        String text = Utils.getLocalString(this, "subscriptionNeededMessage", R.string.subscriptionNeededMessage);
        SubscriptionsDialogFragment.newInstance(message.controlId, text, products.toArray(new SkuDetails[products.size()]))
                .show(getFragmentManager(), "subscriptions");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.StartPurchaseEvent message) {
        // Only when subscriptions are not supported does the user get the billing-unavailable
        // alert.
        if (!purchaseHelper.subscriptionsSupported()) {
            Utils.showAlertMessage(Utils.getLocalString(this, "billingNotAvailableMessage", R.string.billingNotAvailableMessage), this);
        }
    }
}
