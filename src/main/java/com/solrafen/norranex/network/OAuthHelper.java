/*
 * Works out whether a control needs OAuth and runs the OAuth login flow in a full-screen WebView.
 * getOAuthDatasourceId returns the web-service data source whose oAuth mode is not "none", or
 * -100, which needRegistrationOAuth tests against. startOAuth shows a progress dialog, asks the
 * requestor for an authentication URL in the background, then opens showOAuthDialog. The dialog
 * clears cookies and loads that URL once shown. It ends with handler.onSuccess when a page URL
 * contains the success callback string, and with onError on the failure callback, on cancel, or
 * when no URL was returned.
 */
package com.solrafen.norranex.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.transferobjects.StartOAuthResponse;
import com.solrafen.norranex.ui.view.FullScreenProgressDialog;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {
    /**
     * Marker meaning no OAuth data source; -100 keeps it apart from real ids.
     */
    private static int EMPTY_DATASOURCE_ID = -100;

    public static int getOAuthDatasourceId(Control control) {
        if (control instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm)control;
            List<FormAction> actions = formControl.getActions();
            // Returns the first data-source action whose source is a web service with an oAuth
            // mode other than "none". Actions are checked in list order.
            for (FormAction action : actions) {
                // The lookup runs for every action, even ones that are not data-source actions;
                // only the check below decides.
                DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(action.getDataSourceId());
                if (action.isDataSourceAction() && dataSource != null
                        && DataSource.Type.WEB_SERVICE.equals(dataSource.getType())) {
                    if (!"none".equals(dataSource.getWebSettings().getoAuthMode())) {
                        return dataSource.getId();
                    }
                }
            }
            return EMPTY_DATASOURCE_ID;
        } else if (control instanceof AdvancedControl) {
            AdvancedControl advancedControl = (AdvancedControl)control;
            int dataSourceId = advancedControl.getDataSourceId();
            DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
            if (dataSource != null && DataSource.Type.WEB_SERVICE.equals(dataSource.getType())) {
                if (!"none".equals(dataSource.getWebSettings().getoAuthMode())) {
                    return dataSourceId;
                }
            }
        }

        return EMPTY_DATASOURCE_ID;
    }

    public static boolean needRegistrationOAuth(final int dataSourceId) {
        // True for any id other than the -100 marker.
        return EMPTY_DATASOURCE_ID != dataSourceId;
    }

    public static void startOAuth(final NewNorranexRequestor requestor, final Integer dataSourceId, final Integer consumerId, final Context context, final AsyncHandler<String> handler) {

        new AsyncTask<Void, Void, StartOAuthResponse>() {
            FullScreenProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // context must be an Activity here or this cast throws.
                progressDialog = FullScreenProgressDialog.show((Activity)context);
            }

            @Override
            protected StartOAuthResponse doInBackground(Void... params) {
                StartOAuthResponse oAuthResponse = null;
                try {
                    oAuthResponse = requestor.startOAuth(dataSourceId, consumerId);
                } catch (Exception e) {
                    // a failed request leaves the response null
                }

                return oAuthResponse;
            }

            @Override
            protected void onPostExecute(StartOAuthResponse s) {
                super.onPostExecute(s);
                progressDialog.dismiss();

                // A missing or empty authentication URL counts as failure, since the dialog would
                // have nothing to load.
                if (s == null || StringUtils.isEmpty(s.getAuthenticationUrl())) {
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                } else {
                    showOAuthDialog(s, context, handler);
                }
            }
        }.execute();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void showOAuthDialog(final StartOAuthResponse oauthResponse, final Context context, final AsyncHandler<String> handler) {
        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView wv = (WebView)oAuthDialog.findViewById(R.id.oauth_web_view);
        WebSettings settings = wv.getSettings();
        // JavaScript stays enabled for the provider's login page, and caching, form data and
        // passwords are turned off so nothing from this session is kept.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Clears stored cookies so an earlier provider session is not reused silently.
        removeCookies();
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String oauthCallbackSuccessUrl = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String oauthCallbackFailureUrl = view.getContext().getString(R.string.oauthCallbackFailureUrl);
                // Matches by substring, so the callback string may sit anywhere in the loaded URL,
                // including after redirects.
                if (url.contains(oauthCallbackSuccessUrl)) {
                    oAuthDialog.dismiss();
                    UserLoginInfo user = oauthResponse.getUser();
                    if (user != null) {
                        // Logs in only when the start response carried a user; onSuccess fires
                        // either way.
                        LoginUtils.loginUser(user, null);
                    }
                    handler.onSuccess(url);
                } else if (url.contains(oauthCallbackFailureUrl)) {
                    oAuthDialog.dismiss();
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }
            }
        });

        oAuthDialog.setCancelable(true);
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of the dialog counts as failed verification, so the caller always
                // gets a result.
                dialog.dismiss();
                handler.onError(new RuntimeException(Utils.getLocalString("OAuthVerificationErrorMsg", "Verification of credentials failed")));
            }
        });

        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Loading is deferred until the dialog is shown, so the WebView is attached before
                // the first page starts.
                wv.loadUrl(oauthResponse.getAuthenticationUrl());
            }
        });

        oAuthDialog.show();
    }

    private static void removeCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            // Picks the cookie call by API level; the API 21+ call runs asynchronously with no
            // callback, so it may not be finished when loading begins.
            if (Build.VERSION.SDK_INT < 21) {
                cookieManager.removeAllCookie();
            } else {
                cookieManager.removeAllCookies(null);
            }
        }
    }
}
