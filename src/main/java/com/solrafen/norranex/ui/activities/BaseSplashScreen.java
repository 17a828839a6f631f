/*
 * Shows the splash layout, stores the display size and, on first creation only, starts
 * AppLoaderService. The loader's outcome comes back as sticky EventBus events, which are received
 * only between onStart and onStop. Sticky events stay on the bus, so an outcome posted while the
 * screen was stopped is delivered at the next registration, and each handler removes its event so
 * it runs once. On success the app screen opens; on an error a dialog closes the splash; on an
 * update request the user chooses and the loader runs again. The two static dialogs are
 * package-visible so that other screens can reuse them.
 */
package com.solrafen.norranex.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.service.AppLoaderService;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The loading screen: loads the app (AppLoaderService) and opens it (TabBottomAppActivity). The request
 * comes with the intent (AppRestarter) or loads the app of this build. It also takes the documents that
 * other apps open with this one: TabBottomAppActivity gets the intent that started it (extra "intent").
 */
public class BaseSplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        Rect windowRect = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(windowRect);
        // The display size is stored on the application before the load starts.
        NorranexApplication.getInstance().setWindowRect(windowRect);

        // A recreated screen, for example after rotation, does not start a second load; it picks
        // up the result through the sticky events.
        if (savedInstanceState == null) {
            AppLoadRequest request = AppLoadRequest.hasResult(getIntent())
                    ? AppLoadRequest.extractResult(getIntent())
                    // app id 0 and no branch chosen: the loader takes the app of this build
                    : new AppLoadRequest(0, 2);
            AppLoaderService.startService(this, request);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers any sticky load event posted while the screen was stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.AppLoadedMessage message) {
        // Removed so that a later registration, for example after recreation, does not handle it
        // again.
        EventBus.getDefault().removeStickyEvent(message);
        Intent intent = new Intent(this, TabBottomAppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The starting intent is passed on so that a document opened from another app reaches the
        // app screen.
        intent.putExtra("intent", getIntent());
        startActivity(intent);
        // The splash finishes, so going back does not return to it.
        finish();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.AppLoadError message) {
        EventBus.getDefault().removeStickyEvent(message);
        showLoadError(this, message.exception, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only closes the splash; there is no retry from here.
                finish();
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.AppUpdateRequest message) {
        EventBus.getDefault().removeStickyEvent(message);
        // The same request goes back to the loader with the user's answer.
        askForUpdate(this, message.request);
    }

    /**
     * Asks whether to load the newer config now; either way the app is loaded again (update state
     * 1 with the update, 2 without).
     */
    static void askForUpdate(final Activity activity, final AppLoadRequest request) {
        // The dialog cannot be cancelled, so one of the two buttons must be chosen and the loader
        // always starts again.
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString(activity, "updateAvailableMessage", R.string.updateAvailableMessage))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString(activity, "appUpdateButton", R.string.appUpdateButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same request object is changed and sent again.
                        request.setUpdateState(1);
                        AppLoaderService.startService(activity, request);
                    }
                })
                .setNegativeButton(Utils.getLocalString(activity, "appUpdateLaterButton", R.string.appUpdateLaterButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.setUpdateState(2);
                        AppLoaderService.startService(activity, request);
                    }
                })
                .show();
    }

    static void showLoadError(Context context, Exception exception, DialogInterface.OnClickListener onOk) {
        // The reason is the localized API error, else the exception's message, else its class
        // name: a NullPointerException without a message shows "NullPointerException".
        String reason = exception instanceof NorranexApiException
                ? NorranexApiExceptionHelper.getLocalizedMessageError((NorranexApiException) exception)
                : exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
        // The dialog cannot be cancelled, so only OK closes it and runs onOk.
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.appLoadErrorMessage, reason))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
