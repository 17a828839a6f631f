/*
 * Lets the user pick a spreadsheet from another app and upload it to the control's datasource.
 * onActivityResult accepts only results for this control; for a successful "SelectFromAnotherApp"
 * result it resolves the returned Uri to a path in the background, stores that path on the current
 * value, then calls uploadFile. uploadFile sends the value only for an XLS document whose path
 * contains ".xlsx". Success refreshes the datasource's listeners, and failures become toasts, with
 * API error codes mapped to messages by showError. Value storage comes from SCustomButtonView.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.exceptions.NorranexApiErrorCode;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.utils.ResolveFileContentTask;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SDataUploadValue;

public class SDataUploadInputView  extends SCustomButtonView <SDataUploadValue, FileUploadInput> implements WaitActivityResult{

    public static final String TAG = SDataUploadInputView.class.getSimpleName();

    public SDataUploadInputView(Context context, FileUploadInput control) {
        super(context, control);
    }

    @Override
    public SDataUploadValue getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(SDataUploadValue value) {
        super.setValue(value);
    }

    //---- WaitActivityResult ----------

    @Override
    public boolean onActivityResult(SBundle resultData) {
        // Results meant for other controls are skipped and fall through to return false.
        if (getControlId().equals(resultData.getControlId())) {
            try {
                switch (resultData.getResultCode()) {
                    case Activity.RESULT_OK: {
                        Bundle extras = resultData.getBundle();
                        String resultType = extras.getString("activityResultDocumentType");
                        // An OK result with any other document type is ignored.
                        if ("SelectFromAnotherApp".equals(resultType)) {
                            Uri uri = resultData.getData().getData();
                            // The path is set on the value before uploadFile runs because
                            // uploadFile reads getLoadedPath to check the extension.
                            new ResolveFileContentTask(getContext()) {
                                @Override
                                protected void onPostExecute(String path) {
                                    super.onPostExecute(path);
                                    SDataUploadInputView.this.getValue().setLoadedPath(path);
                                    SDataUploadInputView.this.uploadFile();
                                }
                            }.execute(uri);
                        }
                    }
                    break;
                    case Activity.RESULT_CANCELED:
                        // Cancelling only logs; the stored value is left as it was.
                        Log.e(TAG, "Activity result canceled");
                }
            } catch (Exception e) {
                // Any exception thrown while reading the result is logged and not rethrown.
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Returns false in every case, including results that were handled.
        return false;
    }

    public void uploadFile() {
        // The extension test is a substring match, so "/files/report.xlsx" passes, while
        // "/files/report.xls" fails and shows the invalid-format toast without contacting the
        // server.
        if (FileUploadInput.DocumentType.XLS.equals(getValue().getDocumentType()) && getValue().getLoadedPath().contains(".xlsx")) {
            // Captured once so the success callback syncs the same datasource the upload was sent
            // to.
            final int datasourceId = getControl().getDatasourceId();
            NewNorranexRequestor.getSharedInstance().uploadDataToDatasource(getValue(), datasourceId, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String response) {
                    Toast.makeText(getContext(), Utils.getLocalString("fileUploadingSuccessMessage", "Your file was uploaded successfully"), Toast.LENGTH_SHORT).show();
                    // Re-syncs the datasource so its listeners see the newly uploaded rows.
                    DataSourceManager.getInstance().syncDatasourceWithListeners(datasourceId);
                }

                @Override
                public void onError(Exception e) {
                    // API errors carry a code that selects a specific message, and any other
                    // exception shows its own localized text.
                    if (e instanceof NorranexApiException) {
                        NorranexApiErrorCode apiErrorCode = ((NorranexApiException) e).getNorranexApiErrorCode();
                        showError(apiErrorCode, e.getMessage());
                    } else {
                        Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet"), Toast.LENGTH_LONG).show();
        }
    }

    private void showError(NorranexApiErrorCode apiErrorCode, String msg) {
        String errorString;
        // For duplicate, missing and badly typed columns, the server message is appended after a
        // space. A bad file format reuses the client-side format text, and any other code shows a
        // generic error.
        switch (apiErrorCode) {
            case UPLOAD_DATA_DUPLICATE_COLUMN:
                errorString = Utils.getLocalString("errorDublicatedColumns", "The file contains duplicated columns: ") + " " + msg;
                break;
            case UPLOAD_DATA_NO_COLUMN:
                errorString = Utils.getLocalString("errorNotFoundColumns", "The file doesn't contain columns: ") + " " + msg;
                break;
            case UPLOAD_DATA_INCORRECT_FILE_FORMAT:
                errorString = Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet");
                break;
            case UPLOAD_DATA_INCORRECT_COLUMN_FORMAT:
                errorString = Utils.getLocalString("errorInvalidColumnFormat", "The file contains columns with invalid type of data: ") + " " + msg;
                break;
            default:
                errorString = Utils.getLocalString("error", "Unknown error");
                break;
        }
        Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
    }

}
