/*
 * On each intent, looks up the auto-update form id in the current config and, when that id
 * resolves to a UniversalForm, hands the form to ShadowSubmitter to submit. The same check-and-set
 * flag used by the offline submit service guards against overlapping runs, and it is cleared again
 * on each path that claimed it.
 */
package com.solrafen.norranex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.submit.ShadowSubmitter;

public class ShadowSubmitService extends IntentService {

    private static final String TAG = ShadowSubmitService.class.getSimpleName();

    private volatile boolean isSubmitInProgress = false;

    public ShadowSubmitService() {
        // The worker thread is named after OfflineSubmitService rather than this class.
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isSubmitInProgress()) {
            Log.i(TAG, "Submit is already in progress. Don't start another one.");
            return;
        } else {
            Config config = NorranexApplication.getConfig();

            if (config == null) {
                Log.i(TAG, "Config is null");
                isSubmitInProgress = false;
            } else {
                String formId = config.getAutoUpdateFormId();
                if (formId == null) {
                    Log.i(TAG, "AutoUpdateFormId is null");
                    isSubmitInProgress = false;
                } else {
                    try {
                        Control control = config.getControlById(formId);
                        // A null control or one of another type fails this test, so nothing is
                        // submitted and nothing is logged.
                        if (control instanceof UniversalForm) {
                            ShadowSubmitter submitter = new ShadowSubmitter((UniversalForm) control);
                            submitter.submit();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    // Cleared after the try so that a failed submit does not block later runs.
                    isSubmitInProgress = false;

                }
            }
        }
    }

    /**
     * Synchronized check-and-set: the first caller sees false and claims the flag; later callers
     * see true until it is cleared.
     */
    private synchronized boolean isSubmitInProgress() {
        if (!isSubmitInProgress) {
            isSubmitInProgress = true;
            return false;
        }
        return true;
    }

    public static void startService(Context context) {
        // An explicit intent with no action or extras; onHandleIntent ignores the intent's
        // contents.
        Intent serviceIntent = new Intent(context, ShadowSubmitService.class);
        context.startService(serviceIntent);
    }
}
