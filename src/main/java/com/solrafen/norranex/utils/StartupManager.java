/*
 * Decides whether the app was launched to open a document and, if so, builds a form value that
 * points at that document and pushes it onto the form manager. isCustomStartup checks whether the
 * innermost nested intent carries a data URI. doStartup hands the work to a one-shot StartupImpl,
 * which unwraps the intent once and looks up the configured default control for PDFs. It then
 * fills either a PDF form control, wrapped in a generated button, or the first PDF upload input of
 * a universal form. File URIs are used directly unless they lie inside the app's data directory,
 * and any other scheme is resolved through FileUtils.resolveContent.
 */
package com.solrafen.norranex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.io.File;
import java.io.IOException;

public final class StartupManager {

    /**
     * A null intent returns false without unwrapping; otherwise only the data of the innermost
     * nested intent counts, not that of the outer wrapper.
     */
    public static boolean isCustomStartup(Intent startupIntent) {
        return startupIntent != null && getInitialIntent(startupIntent).getData() != null;
    }

    // Unwraps intents nested in the "intent" extra down to the innermost one
    private static Intent getInitialIntent(Intent finalIntent) {
        if (finalIntent != null) {
            // The class loader must be set before the extra is read, so the nested Intent
            // parcelable can be unmarshalled.
            finalIntent.setExtrasClassLoader(NorranexApplication.class.getClassLoader());

            if (finalIntent.hasExtra("intent")) {
                Parcelable parcelableExtra = finalIntent.getParcelableExtra("intent");

                if (parcelableExtra != null && parcelableExtra instanceof Intent) {
                    // Recursion continues until an intent has no Intent-typed "intent" extra; a
                    // parcelable of any other type stops it at the current intent.
                    return getInitialIntent((Intent) parcelableExtra);
                }
            }
        }

        return finalIntent;
    }

    public static void doStartup(Context context, Intent intent, NewNorranexRequestor requestor) {
        StartupImpl impl = new StartupImpl(context, intent, requestor);
        impl.doStartup();
    }

    private static class StartupImpl {

        private static final String TAG = StartupImpl.class.getSimpleName();

        private Context context;
        private Intent intent;
        private NewNorranexRequestor requestor;

        public StartupImpl(Context context, Intent intent, NewNorranexRequestor requestor) {
            this.context = context;
            // Unwrapped once here, so every later getData call reads the innermost intent's URI.
            this.intent = getInitialIntent(intent);
            this.requestor = requestor;
        }

        public void doStartup() {
            // Without a loaded config the startup does nothing.
            if (NorranexApplication.getConfig() ==  null) {
                return;
            }

            // Only the PDF mime type is handled; a null or empty control id means no form is
            // opened.
            String controlId = NorranexApplication.getConfig().getDefaultControlForMimeType("application/pdf");

            if (!org.apache.commons.lang3.StringUtils.isEmpty(controlId)) {
                Control control = NorranexApplication.getConfig().getControlById(controlId);
                SFormValue formValue = getFormValue(control);

                if (formValue != null) {
                    // Only reached when a form value was built; a failed lookup or resolve leaves
                    // the current form untouched.
                    NorranexApplication.getFormManager().resetCurrentForm();
                    NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.FROM_EXTERNAL_APP);
                }
            }
        }

        /**
         * Returns null when the control is of neither handled type, when a universal form has no
         * PDF upload input, or when the file cannot be resolved.
         */
        private SFormValue getFormValue(Control control) {
            SFormValue formValue = null;

            if (control instanceof PdfFormControl) {
                // The wrapper's id is the control id plus "editor-container", e.g. "invoice"
                // becomes "invoiceeditor-container", and registering it in the config map lets
                // later lookups by that id find it.
                NorranexButton norranexPdfFormControl = new NorranexButton();
                norranexPdfFormControl.setControlId(control.getControlId() + "editor-container");
                norranexPdfFormControl.setControl(control);
                norranexPdfFormControl.setAdSettings(control.getAdSettings());
                NorranexApplication.getConfig().addControlToControlMap(norranexPdfFormControl);

                // The value is created for the original PDF control, while the form value is keyed
                // by the wrapper's id.
                SValue controlValue = SValueFactory.createControlValue(NorranexApplication.getConfig().getControlById(control.getControlId()), null);
                SFormValue value = new SFormValue(norranexPdfFormControl.getControlId());

                // The extension is empty here but "pdf" in the universal-form branch.
                File file = openFile(intent.getData(), norranexPdfFormControl.getControlId(), "");

                if (file == null) {
                    Log.e(TAG, "Unable to resolve pdf file to open");
                } else {
                    String filePath = getPathFromFile(file);

                    setValue(controlValue, filePath);
                    value.addControlValue(controlValue);
                    formValue = value;
                }

            } else if (control instanceof UniversalForm) {
                DocumentUploadInput pdfControl = null;

                // Pages and their controls are scanned in order, and the first PDF-typed upload
                // input wins; the inner break only leaves the control loop, so the check below
                // stops the page loop.
                for (NorranexPage page : control.getPages()) {
                    for (Control screenControl : page.getControls()) {
                        if (screenControl instanceof DocumentUploadInput &&
                            ((DocumentUploadInput) screenControl).getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                            pdfControl = (DocumentUploadInput) screenControl;
                            break;
                        }
                    }

                    if (pdfControl != null) {
                        break;
                    }
                }

                if (pdfControl == null) {
                    return null;
                }

                SFormValue value = new SFormValue(control.getControlId());
                SValue controlValue = SValueFactory.createControlValue(NorranexApplication.getConfig().getControlById(pdfControl.getControlId()), null);
                File file = openFile(intent.getData(), pdfControl.getControlId(), "pdf");

                if (file == null) {
                    Log.e(TAG, "Unable to resolve pdf file to open");
                    return null;
                }

                String filePath = getPathFromFile(file);

                setValue(controlValue, filePath);
                value.addControlValue(controlValue);
                formValue = value;
            }

            return formValue;
        }

        /**
         * A null URI gives null, a "file" URI is used as a File unless it lies in the app data
         * directory, and any other scheme is resolved with the given directory name and extension.
         */
        private File openFile(Uri fileUri, String dir, String ext) {
            File file;
            if (fileUri == null) {
                file = null;
            } else if ("file".equals(fileUri.getScheme())) {
                file = new File(fileUri.getPath());
                if (isInsideAppDataDir(file)) {
                    file = null;
                }
            } else {
                file = FileUtils.resolveContent(context, dir, ext, fileUri);
            }

            return file;
        }

        private boolean isInsideAppDataDir(File file) {
            try {
                // Canonical paths resolve ".." segments and links before comparing, so a path is
                // judged by where it really points.
                String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
                String path = file.getCanonicalPath();
                // The separator suffix keeps a sibling such as dataDir + "2" from matching by
                // prefix alone.
                return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // If canonicalisation fails, the file counts as inside, so openFile refuses it.
                return true;
            }
        }

        private String getPathFromFile(File file) {
            Uri uri = Uri.fromFile(file);

            return uri.toString();
        }

        /**
         * Only SPdfFormValue and SDocumentValue take a path and are marked non-empty; any other
         * value type is left as created.
         */
        private void setValue(SValue sValue, String stringValue) {
            if (sValue instanceof SPdfFormValue) {
                ((SPdfFormValue)sValue).setPath(stringValue);
                sValue.setEmpty(false);
            } else if (sValue instanceof SDocumentValue) {
                ((SDocumentValue) sValue).setPath(stringValue);
                sValue.setEmpty(false);
            }
        }
    }
}
