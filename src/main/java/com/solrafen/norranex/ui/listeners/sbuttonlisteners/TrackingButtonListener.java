/*
 * Starts or stops a geotracking session from a form button, depending on whether the view reports
 * tracking as running. To start, it validates the enclosing form and waits for the location check.
 * It then evaluates the button's data-mapping formulas against the form's values and writes a new
 * session row to the button's data source on a background thread. Only after that row is saved
 * does it send a START intent carrying a TrackingSession to TrackingService, and then it
 * optionally submits the form. To stop, it sends a STOP intent keyed by the same data source id.
 * The DynamoDB table name is resolved from the config before any work starts, and a gap anywhere
 * in that chain ends the start with a toast.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.TrackingDataMapping;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceGeotrackingDynamoDbSettings;
import com.solrafen.norranex.database.DataSourceGeotrackingSettings;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.service.geotracking.TrackingService;
import com.solrafen.norranex.service.geotracking.TrackingSession;
import com.solrafen.norranex.ui.validation.ValidationResult;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.CustomProgressDialog;
import com.solrafen.norranex.ui.view.STrackingButtonViewContract;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The context has to be an Activity that is also an RxPermissionDispatcherActivity. The start path
 * casts it to both: to RxPermissionDispatcherActivity for the location check, and to Activity for
 * the progress dialog.
 */
public class TrackingButtonListener implements Executor {

	public static final String TAG = TrackingButtonListener.class.getSimpleName();
    
    private TrackingButton button;
    private Context context;
    private View parentView;
    /**
     * Supplies the running flag that execute branches on. It also supplies the enabled state that
     * is saved, cleared and restored during a quiet start.
     */
    private STrackingButtonViewContract view;
    
    public TrackingButtonListener(Context context, View parentView, STrackingButtonViewContract view, TrackingButton button) {
    	this.context = context;
    	this.parentView = parentView;
    	this.view = view;
    	this.button = button;
    }


    @Override
    public void execute() {
        // A stopped button starts only after the form validates. A running button stops at once
        // without validating.
        if (!view.isRunning()) {
            ValidationResult validationResult = validateForm();

            // Status 0 is the only value treated as valid. Any other status shows the result's
            // message, which is a localization key resolved by Utils.getLocalString.
            if (validationResult.getStatus() == 0) {
                startServices(false);
            } else {
                showValidationError(validationResult);
            }
        } else {
            stopServices();
        }
    }

    private void showValidationError(ValidationResult validationResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Utils.getLocalString(validationResult.getMessage()))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private ValidationResult validateForm() {
        // Views other than FormView have nothing to validate, so they always pass with
        // ValidationResult.OK.
        return (parentView instanceof FormView) ?
                ((FormView) parentView).formValidate() :
                ValidationResult.OK;
    }


	private void stopServices() {
        // The stop request names the session only by the button's data source id as a string, the
        // same string form handed to TrackingSession on start.
        String datasourceId = String.valueOf(button.getDatasourceId());

        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction("com.solrafen.norranex.ACTION.STOP");
        intent.putExtra("DATA_SOURCE_ID", datasourceId);
        context.startService(intent);
	}


	private void startServices(final boolean quiet) {
		// Only an emitted true goes on to start. A false does nothing, and an error is only
		// logged, so in both cases tracking stays off with no message to the user.
		LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) context).subscribe(new Subscriber<Boolean>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				Log.e(TAG, "checkLocation: " + e.getMessage(), e);
			}

			@Override
			public void onNext(Boolean aBoolean) {
				if (aBoolean) {
					start(quiet);
				}
			}
		});
	}


    private void start(final boolean quiet) {
        final int datasourceId = button.getDatasourceId();
        final String datasourceIdStr = String.valueOf(datasourceId);

        // Resolved on the UI thread before any session row is written, so a button with incomplete
        // tracking settings stops here without contacting the server.
        final String dynamoTableName = getDynamoDbTableName(datasourceId);
        if (dynamoTableName == null) {
            Toast.makeText(context, "The tracking has no datasource settings", Toast.LENGTH_SHORT).show();
            return;
        }

        // The start time is taken once, as a UTC datetime string. The same value goes into both
        // the session row and the TrackingSession, so the two match.
        final String startTime = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime());

        new AsyncTask<Void, Void, String>() {

            // These per-task fields carry state from onPreExecute, on the UI thread, to
            // onPostExecute.
            private CustomProgressDialog progressDialog;
            private boolean oldViewEnabled = false;
            private HashMap<String, String> mappedValues;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!quiet) {
                    progressDialog = CustomProgressDialog.show((Activity) context, Utils.getLocalString("waitPlease", "Wait please"), true);
                } else {
                    // In quiet mode the view is disabled instead of showing a dialog. Afterwards
                    // its earlier enabled state is restored, not forced back to true.
                    oldViewEnabled = view.isEnabled();
                    view.setEnabled(false);
                }
                // Computed here on the UI thread because it reads the form's controls and values.
                // doInBackground only reads the finished map.
                mappedValues = getMappedValues();
            }

            @Override
            protected String doInBackground(Void... params) {
                int dataSourceId = button.getDatasourceId();
                String sessionId = null;
                // Any failure, including the IOException thrown for a rejected add, is logged and
                // turned into a null session id.
                try {
                    sessionId = openNewSession(startTime, dataSourceId, mappedValues);
                } catch (Exception e) {
                    Log.e("TrackingButtonListener", "on Start geotracking", e);
                }
                return sessionId;
            }

            @Override
            protected void onPostExecute(String sessionId) {
                if (!quiet) {
                    progressDialog.dismiss();
                } else {
                    view.setEnabled(oldViewEnabled);
                }

                // A null id means no session row exists, so no service is started and the form is
                // not submitted.
                if (sessionId == null) {
                    Toast.makeText(context, "Error while starting geotracking", Toast.LENGTH_SHORT).show();
                } else {
                    // The tracking service is started before the form is submitted, and both
                    // happen only after the session row was added.
                    startTrackingServices(mappedValues, startTime, sessionId, datasourceIdStr, dynamoTableName);
                    submitForm();
                }
            }

        }.execute();
    }

    private String openNewSession(String startTime, int datasourceId, Map<String, String> mappedValues) throws Exception {
        // A new GUID is made for each start and serves as both the row's sessionId and the
        // TrackingSession id.
        String sessionId = Utils.guid();

        // Copied so that the mapping map later handed to TrackingSession does not gain these two
        // keys. A mapped field with the id sessionId or startTime is overwritten here.
        Map<String, String> values = new HashMap<>(mappedValues);
        values.put("sessionId", sessionId);
        values.put("startTime", startTime);

        AddDataQuery addSessionQuery = new AddDataQuery();
        addSessionQuery.setDataSourceId(datasourceId);
        addSessionQuery.setValues(values);

        DataSourceAddResult addResult = DataSourceManager.getInstance().add(addSessionQuery);
        // A failed add is turned into an exception so that the caller's single catch reduces every
        // failure to a null id.
        if (!addResult.isSuccess()) {
            throw new IOException("Cannot access remote server");
        }

        return sessionId;
    }



    // Builds calculated-field stubs so the mapping formulas can be evaluated alongside the form's controls
    private List<Control> getFakeCalculatedFieldsForMapping() {
        List<Control> result = new ArrayList<>();

        int datasourceId = button.getDatasourceId();
        DataSource datasource = NorranexApplication.getConfig().getDataSourceById(datasourceId);
        // Makes one stub per mapping entry. Its id and name are the mapping's field id, its type
        // comes from that field's declared type in the data source, and its formula is the
        // mapping's formula, so recalculation reports it under the field id.
        for (TrackingDataMapping mapping : button.getDataMapping()) {

            String fieldId = mapping.getFieldId();

            DataField dataField = datasource.getFieldById(fieldId);
            String fieldType = dataField.getFieldType();

            DataType dataType = DataType.resolveType(fieldType);
            CalculatedField stub = new CalculatedField(fieldId);
            stub.setTypeCalculatedField(dataType);
            stub.setName(fieldId);
            stub.setFormula(mapping.getFormula());
            result.add(stub);
        }

        return result;
    }

    private HashMap<String, String> getMappedValues() {
        final HashMap<String, String> result = new HashMap<>();

        // Mappings are evaluated only for a button inside a FormView that has at least one mapping
        // entry and at least one control. In every other case the empty map is returned.
        if (!button.getDataMapping().isEmpty() && parentView instanceof FormView) {
            FormView formView = ((FormView) parentView);

            List<Control> allControls = formView.getControl().getControls();
            if (allControls == null || allControls.isEmpty()) {
                return result;
            }

            List<Control> fieldsForMapping = getFakeCalculatedFieldsForMapping();
            // The stubs join the form's controls so that their formulas can refer to those
            // controls and are recalculated in the same pass.
            allControls.addAll(fieldsForMapping);

            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(allControls, formView.getValue());
            // Called for each recalculated control. Only ids that match a mapping field are kept,
            // and a null value is skipped, so that field is left out of the map instead of being
            // stored as null.
            formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, SValue sValue) {
                    for (TrackingDataMapping mapping : button.getDataMapping()) {
                        if (mapping.getFieldId().equals(controlId)) {
                            if (sValue != null) {
                                result.put(controlId, sValue.getTextValue());
                            }
                        }
                    }
                }
            });
            // Triggers the recalculation whose callbacks fill the result map above.
            formulasManager.recalculateAll();
        }

        return result;
    }


    private void startTrackingServices(HashMap<String, String> dataMapping, String startTime, String sessionId, String datasourceIdStr, String dynamoTableName) {
        String controlId = button.getControlId();
        // Button times are given in seconds, so a synch time of 30 becomes 30000 ms. The long
        // literal keeps the product from overflowing int.
        long synchServerIntervalMillis = button.getSynchTime() * 1000L;
        long intervalUpdateMillis = button.getCollectionTime() * 1000L;
        boolean showNotification = button.isShowNotification();

        // The current user's id is sent with the session as a string.
        String userId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());

        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction("com.solrafen.norranex.ACTION.START");

        TrackingSession trackingSession = new TrackingSession(sessionId, controlId,
                intervalUpdateMillis, synchServerIntervalMillis,
                dynamoTableName, datasourceIdStr, userId,
                startTime, showNotification, dataMapping);
        // TrackingSession.putExtra writes the whole session into the intent extras, and the START
        // action carries it to the service.
        TrackingSession.putExtra(intent, trackingSession);
        context.startService(intent);
    }

    private void submitForm() {
        // The form is submitted only when the button is configured to do so and sits inside a
        // FormView.
        boolean needSubmitForm = button.isNeedSubmitForm();
        if (needSubmitForm && parentView instanceof FormView) {
            FormView formView = ((FormView) parentView);
            formView.formSubmit();
        }
    }

    /**
     * Follows two hops in the config. The button's data source must have geotracking settings that
     * name a second data source, and that second one must have DynamoDB settings holding the table
     * name. A missing config, a missing data source or a missing settings object at any step gives
     * null.
     */
    private String getDynamoDbTableName(int geotrackingDatasourceId) {
        String result = null;

        Config config = NorranexApplication.getConfig();
        if (config != null) {
            DataSource geotrackingMetaDS = config.getDataSourceById(geotrackingDatasourceId);
            if (geotrackingMetaDS != null) {
                DataSourceGeotrackingSettings geotrackingSettings = geotrackingMetaDS.getGeotrackingSettings();
                if (geotrackingSettings != null) {
                    int geotrackingDynamoDS = geotrackingSettings.getDynamoDataSourceId();
                    DataSource geotrackingDynamoDS1 = config.getDataSourceById(geotrackingDynamoDS);
                    if (geotrackingDynamoDS1 != null) {
                        DataSourceGeotrackingDynamoDbSettings geotrackingDynamoDbSettings = geotrackingDynamoDS1.getGeotrackingDynamoDbSettings();
                        if (geotrackingDynamoDbSettings != null) {
                            result = geotrackingDynamoDbSettings.getTableName();
                        }
                    }
                }
            }
        }

        return result;
    }

}
