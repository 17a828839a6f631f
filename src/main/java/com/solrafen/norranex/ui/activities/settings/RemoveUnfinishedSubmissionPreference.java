/*
 * A settings entry that deletes unfinished form submissions and pending queries from the local
 * database. Each constructor calls init, which enables the entry only when at least one of the two
 * helpers reports unfinished rows. A click deletes both sets on a background thread and then runs
 * init again, so the entry greys out once nothing is left. Each helper is fetched for a single
 * check or delete and closed in a finally block.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.PendingQueryHelper;

import java.sql.SQLException;

public class RemoveUnfinishedSubmissionPreference extends Preference {

    private static final String TAG = RemoveUnfinishedSubmissionPreference.class.getSimpleName();


    public RemoveUnfinishedSubmissionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RemoveUnfinishedSubmissionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemoveUnfinishedSubmissionPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Disables the entry when the lookup throws SQLException instead of passing the error on, so
     * the constructors cannot fail on a database error. Both helpers are closed even when the
     * query fails.
     */
    private void init() {
        boolean enable;
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(getContext());
        PendingQueryHelper pendingQueryHelper = PendingQueryHelper.getHelper(getContext());
        try {
            // UX: если нет ни рядов на субмит, ни запросов - enable = false
            enable = !helper.getUnfinished().isEmpty() || !pendingQueryHelper.getUnfinished().isEmpty();
        } catch (SQLException e) {
            Log.e(TAG, "check unfinished", e);
            enable = false;
        } finally {
            helper.close();
            pendingQueryHelper.close();
        }
        setEnabled(enable);
    }


    @Override
    protected void onClick() {

        // The deletion runs off the main thread, and onPostExecute runs back on the main thread to
        // refresh the enabled state.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(getContext());
                PendingQueryHelper pendingQueryHelper = PendingQueryHelper.getHelper(getContext());
                try {
                    // If the first delete throws, the second one is skipped and only the error is
                    // logged; both helpers are still closed.
                    helper.deleteUnfinished();
                    pendingQueryHelper.deleteUnfinished();
                } catch (SQLException e) {
                    Log.e(TAG, "delete unfinished", e);
                } finally {
                    helper.close();
                    pendingQueryHelper.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // init reads getContext(), so the refresh is skipped when there is no context.
                if (getContext() != null) {
                    init();
                }
            }
        }.execute();
    }


}
