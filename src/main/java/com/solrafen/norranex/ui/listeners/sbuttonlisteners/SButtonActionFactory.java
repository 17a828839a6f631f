/*
 * Maps a clicked control view to the Executor that carries out its action. The caller sets the
 * factory up through chained setters and then calls getListener. getListener finds the view's
 * Control by id, first in the given controls and then in the app config. It then walks an ordered
 * chain of instanceof checks in which the first match wins, so a subclass of a type checked
 * further down is handled by the earlier branch. Every path returns a non-null executor. Private
 * helpers give a chooser among titled options, a gallery picker, a document chooser and a no-op.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AddToCartButton;
import com.solrafen.norranex.config.controls.AddToContactsButton;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CallButton;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.ClearButton;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.EmailButton;
import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.ForgotPasswordButton;
import com.solrafen.norranex.config.controls.GetDirectionsButton;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.PostFacebookButton;
import com.solrafen.norranex.config.controls.PostTwitterButton;
import com.solrafen.norranex.config.controls.QRCodeButton;
import com.solrafen.norranex.config.controls.ReminderButton;
import com.solrafen.norranex.config.controls.RemoveAccountButton;
import com.solrafen.norranex.config.controls.ResetButton;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.config.controls.SendSMSButton;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.config.controls.SignupButton;
import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SAudioInputView;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCustomButtonView;
import com.solrafen.norranex.ui.view.SDocumentInputView;
import com.solrafen.norranex.ui.view.SImageInputView;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.ui.view.SPDFButtonView;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.ui.view.STrackingButtonViewContract;
import com.solrafen.norranex.ui.view.SVideoInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the view of a control that was clicked the executor that does the control's job: the
 * listener of the control's class (a button, an input that opens a picker, or a button that opens a
 * form, a browser, a pdf form, a table selection or a reminder list).
 * <p/>
 * The caller gives what the listeners need: the controls around the view (the form's pages or the
 * cell's controls), the requestor, the value of the form (or cell) and the parent view.
 */
public class SButtonActionFactory {
    private static final String TAG = SButtonActionFactory.class.getSimpleName();

    /**
     * Starts as an empty list so that findControl can iterate even when setButtons was never
     * called; setButtons also turns null into an empty list.
     */
    private List<Control> buttons = new ArrayList<>();
    /**
     * Passed on only to the forgot-password and remove-account listeners.
     */
    private NewNorranexRequestor requestor;
    /**
     * The value of the form or of the list cell. It may be null: getText then uses the config
     * text, and the add-to-cart listener gets no item.
     */
    private SFormValue formValue;
    /**
     * Passed on only to the payment, invisible-submit and form-opening executors.
     */
    private String key;
    /**
     * When it is set, its context is the one given to every listener that takes a context, and it
     * is passed to the listeners that act on the surrounding form. When it is null, the clicked
     * view's own context is used.
     */
    private View parentView;

    /**
     * Each setter returns this so calls can chain. None of them is required, and every field left
     * unset stays null except the control list.
     */
    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons != null ? buttons : new ArrayList<Control>();
        return this;
    }

    /**
     * Takes the controls of all the pages of a form.
     */
    public SButtonActionFactory setButtonsFromPages(List<NorranexPage> pages) {
        // A null page list gives an empty control list. The controls of all pages are joined in
        // page order, so when ids repeat, findControl returns the one from the earliest page.
        List<Control> controls = new ArrayList<>();
        if (pages != null) {
            for (NorranexPage page : pages) {
                controls.addAll(page.getControls());
            }
        }
        // This replaces any list given to setButtons, and a later setButtons call replaces this
        // one in turn.
        this.buttons = controls;
        return this;
    }

    public SButtonActionFactory setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    /**
     * @param key the key of the value the buttons work on (the row of a list)
     */
    public SButtonActionFactory setKey(String key) {
        this.key = key;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * @return the executor of the clicked view's control; one that does nothing when the control has
     * no job on a click
     */
    public Executor getListener(SView view) {
        String controlId = view.getControlId();
        Control control = findControl(controlId);
        // The clicked view is cast to View when there is no parent view, so every SView passed
        // here must also be a View.
        Context context = parentView != null ? parentView.getContext() : ((View) view).getContext();
        // An id found neither among the controls nor in the config still yields an executor that
        // only logs, so callers never get null.
        if (control == null) {
            Log.e(TAG, "No control for the clicked view " + controlId);
            return new NoActionExecutor(controlId);
        }

        // inputs that open a picker
        if (view instanceof STableInputView && control instanceof TableInput) {
            return new TableInputAddClick(context, (STableInputView) view, (TableInput) control, formValue);
        }
        // A multiple-choice list gets its listener whatever the view's class; the listener
        // receives the whole control list and the parent view.
        if (control instanceof MultipleChoiceList) {
            return new MultichoiceClickListener(controlId, buttons, parentView, view, formValue);
        }
        if (control instanceof LocationInput && view instanceof SLocationInputView) {
            return new LocationInputClickListener(context, (LocationInput) control, (SLocationInputView) view);
        }
        if (control instanceof VideoInput && view instanceof SVideoInputView) {
            return new VideoInputClickListener(context, (VideoInput) control, (SVideoInputView) view);
        }
        if (control instanceof AudioInput && view instanceof SAudioInputView) {
            return new AudioInputClickListener(context, (AudioInput) control, (SAudioInputView) view);
        }
        // Code inputs also match on the control alone, because the scan result is routed by
        // control id, not by the view.
        if (control instanceof CodeInput) {
            return new CodeInputClickListener(context, (CodeInput) control);
        }
        if (control instanceof DocumentUploadInput && view instanceof SDocumentInputView) {
            DocumentUploadInput input = (DocumentUploadInput) control;
            // Only the PDF document type gets the PDF listener; every other type, including null,
            // uses the generic document chooser.
            if (input.getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                return new PdfDocumentInputClickListener(context, input, (SDocumentInputView) view);
            }
            return new AnyDocumentInputClickListener(context, input, (SDocumentInputView) view);
        }
        if (control instanceof PhotoInput && view instanceof SImageInputView) {
            return createPhotoExecutor(context, (PhotoInput) control, (SImageInputView) view);
        }
        if (control instanceof DrawingInput && view instanceof SImageInputView) {
            return new DrawListener(context, control, (SImageInputView) view);
        }
        // File upload inputs receive the clicked view itself, whatever its class.
        if (control instanceof FileUploadInput) {
            return new DataUploadButtonListener(context, view, control, formValue);
        }
        if (control instanceof AddToFavoritesButton && view instanceof SAddToFavoritesButtonView) {
            return new SAddToFavoritesClick(context, (SAddToFavoritesButtonView) view, parentView, control, formValue);
        }

        // buttons
        if (control instanceof SubmitButton) {
            // Submit, reset and clear act through the parent view, which is null if setParentView
            // was not called.
            return new SubmitButtonListener((SubmitButton) control, parentView);
        }
        // Reset and clear buttons share one listener.
        if (control instanceof ResetButton || control instanceof ClearButton) {
            return new ResetButtonListener(parentView);
        }
        if (control instanceof LoginButton) {
            // The context is cast to Activity for login and sign-up, and to TabBottomAppActivity
            // for account removal; a context of another type makes these casts throw.
            return new LoginClickListener((Activity) context, (LoginButton) control, parentView);
        }
        if (control instanceof LogoutButton) {
            return new LogoutClickListener((LogoutButton) control);
        }
        if (control instanceof SignupButton) {
            return new SignupClickListener((Activity) context);
        }
        if (control instanceof ForgotPasswordButton) {
            // The forgot-password listener reads the form value and uses the requestor set on this
            // factory.
            return new ForgotPasswordListener(view, formValue, requestor);
        }
        if (control instanceof RemoveAccountButton) {
            return new RemoveAccountButtonListener((TabBottomAppActivity) context, requestor);
        }
        // Select, calculate and share buttons all receive the full control list and the form
        // value.
        if (control instanceof SelectButton) {
            return new SelectButtonClick(context, control, parentView, buttons, formValue);
        }
        if (control instanceof CalculateButton) {
            return new CalculateButtonClick((CalculateButton) control, parentView, buttons, formValue);
        }
        if (control instanceof ShareButton) {
            return new ShareSubmit((ShareButton) control, view, formValue, buttons, parentView);
        }
        if (control instanceof EmailButton) {
            EmailButton button = (EmailButton) control;
            // Each text comes from the form's record when the button names a field that the record
            // has. Otherwise it comes from the button's own text, and failing that it is the empty
            // string.
            return new SendEmailListener(context,
                    getText(button.getEmailTextFieldId(), button.getEmailText()),
                    getText(button.getEmailFieldId(), button.getEmailAddress()));
        }
        if (control instanceof SendSMSButton) {
            SendSMSButton button = (SendSMSButton) control;
            return new SendSMSListener(context,
                    getText(button.getPhoneFieldId(), button.getPhoneNumber()),
                    getText(button.getMessageTextFieldId(), button.getMessageText()));
        }
        if (control instanceof CallButton) {
            CallButton button = (CallButton) control;
            return new CallButtonListener(context, getText(button.getPhoneFieldId(), button.getPhoneNumber()));
        }
        if (control instanceof AddToContactsButton) {
            AddToContactsButton button = (AddToContactsButton) control;
            // The name has no config fallback: without a field value it becomes the empty string,
            // which AddToContactsListener then leaves out of the intent.
            return new AddToContactsListener(context,
                    getText(button.getNameFieldId(), null),
                    getText(button.getAddressFieldId(), button.getAddress()),
                    getText(button.getPhoneFieldId(), button.getPhone()),
                    getText(button.getEmailFieldId(), button.getEmail()),
                    getText(button.getCompanyFieldId(), button.getCompany()));
        }
        if (control instanceof EmailPhotoButton) {
            return createPhotoSourceExecutor(context, control);
        }
        if (control instanceof SelectContactButton) {
            if (view instanceof SCustomButtonView
                    && ((SCustomButtonView) view).getWaitActivityResult() instanceof SelectContactListener) {
                // the same listener waits for the picked contact
                return (SelectContactListener) ((SCustomButtonView) view).getWaitActivityResult();
            }
            // A new listener bound to the control id is made when the view is not a
            // SCustomButtonView or is not yet waiting on such a listener.
            return new SelectContactListener(context, controlId);
        }
        if (control instanceof QRCodeButton) {
            return new QrCodeButtonListener(context, (QRCodeButton) control);
        }
        if (control instanceof PDFButton && view instanceof SPDFButtonView) {
            // The PDF url is read from the view's value when the listener is built, not when the
            // click happens.
            return new PDFRunListener(context, ((SPDFButtonView) view).getValue().getPdfUrl(), view);
        }
        if (control instanceof GetDirectionsButton) {
            return new GetDirectionsButtonListener(context, formValue, (GetDirectionsButton) control);
        }
        if (control instanceof DataPreloadButton) {
            return new DataPreloadClickListener((DataPreloadButton) control, view);
        }
        if (control instanceof NavigationButton) {
            // A parent view that is not a FormView is passed on as null.
            FormView parentFormView = parentView instanceof FormView ? (FormView) parentView : null;
            return new SNavigationButtonClick(context, (NavigationButton) control, parentFormView);
        }
        if (control instanceof PostFacebookButton) {
            return new PostFacebookListener(context, (PostFacebookButton) control, formValue);
        }
        if (control instanceof PostTwitterButton) {
            return new PostTwitterListener(context, (PostTwitterButton) control, formValue);
        }
        if (control instanceof AddToCartButton) {
            // Without a form value the add-to-cart listener gets a null item.
            DatasourceItem item = formValue != null ? formValue.getDatasourceItem() : null;
            return new SAddToCartClickListener(context, (AddToCartButton) control, item);
        }
        if (control instanceof TrackingButton && view instanceof STrackingButtonViewContract) {
            // Tracking needs a view that implements STrackingButtonViewContract, while a
            // stop-tracking button needs no particular view.
            return new TrackingButtonListener(context, parentView, (STrackingButtonViewContract) view, (TrackingButton) control);
        }
        if (control instanceof StopTrackingButton) {
            return new StopTrackingButtonListener((StopTrackingButton) control, context, parentView);
        }
        if (control instanceof SubscriptionButton) {
            return new SubscriptionButtonClick((SubscriptionButton) control, context);
        }

        // buttons that open what they hold
        if (control instanceof ReminderButton || control.getWrappedControl() instanceof ReminderButton) {
            return new RemindersClickListener(context, controlId, formValue);
        }
        if (BrowserButton.isBrowserControl(control)) {
            return new SBrowserDownloadFileListener(context, controlId, formValue);
        }
        if (PdfFormControl.isPdfFormControl(control)) {
            return new SPdfButtonFormClick(context, controlId, formValue);
        }
        // Payment and invisible-submit listeners also get the key, for the row of a list that the
        // button sits on.
        if (control instanceof PaymentControl) {
            return new SPaymentFormButtonClick(context, controlId, formValue, key);
        }
        if (TableSelectionControl.isTableSelectionControl(control)) {
            return new TableSelectionClick(controlId, formValue);
        }
        // Only a UniversalForm with invisible-form mode on takes this branch; any other control
        // falls through to the container check below.
        if (control instanceof UniversalForm && ((UniversalForm) control).isUseInvisibleFormMode()) {
            return new InvisibleSubmitListener(context, (UniversalForm) control, formValue, key);
        }
        List<NorranexPage> pages = control.getPages();
        // Any control that is a container or has at least one page opens as a form; an empty page
        // list counts as no pages.
        if (control.isControlContainer() || (pages != null && !pages.isEmpty())) {
            return new SFormButtonClick(controlId, formValue, key);
        }

        Log.w(TAG, "No action for the control " + controlId + " (" + control.getClass().getSimpleName() + ")");
        return new NoActionExecutor(controlId);
    }

    /**
     * The local controls are searched first, skipping null entries and matching ids with
     * StringUtils.equals, so a null id matches a control whose id is null. The app config is the
     * fallback, and a null config gives null.
     */
    private Control findControl(String controlId) {
        for (Control button : buttons) {
            if (button != null && StringUtils.equals(controlId, button.getControlId())) {
                return button;
            }
        }
        Config config = NorranexApplication.getConfig();
        return config != null ? config.getControlById(controlId) : null;
    }

    /**
     * @return the text of the field of the form's record when the field is given and the record has it,
     * else the text given in the config
     */
    private String getText(String fieldId, String configText) {
        // A blank field id or a missing form value skips the lookup. For example, field "<phone>"
        // is stripped to "phone". If the record's value for it has text, that text is returned;
        // otherwise configText is, and a null configText becomes "".
        if (StringUtils.isNotBlank(fieldId) && formValue != null) {
            // the config gives the field as "<field>" or "field" (the SMS button keeps the brackets)
            SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(),
                    StringUtils.strip(fieldId, "<>"));
            if (value != null && value.getTextValue() != null) {
                return value.getTextValue();
            }
        }
        return configText != null ? configText : "";
    }

    /**
     * The photo input: take a photo, choose one from the library or draw on the photo (memo), as the
     * input allows; clear when it has a photo. With one choice only, that one is done at once.
     */
    private Executor createPhotoExecutor(Context context, PhotoInput input, final SImageInputView inputView) {
        // The order in which options are added sets the order of the dialog items: take photo,
        // choose from library, then memo and clear, which are added only when the input already
        // holds an image.
        List<TitledExecutor> executors = new ArrayList<>();
        if (input.isAllowTakePhoto()) {
            executors.add(new TakePhotoListener(context, input));
        }
        if (input.isAllowChooseFromLibrary()) {
            executors.add(new ChooseFromLibraryListener(context, input.getControlId()));
        }
        if (!inputView.isEmpty()) {
            // A memo is offered only when the input allows memos, while Clear is always added once
            // an image is present.
            if (input.isAllowMemos()) {
                executors.add(new DrawListener(context, input, inputView));
            }
            // An inline titled executor whose title is the localised Clear label and which clears
            // the view captured as final above.
            executors.add(new TitledExecutor() {
                @Override
                public String getTitle() {
                    return Utils.getLocalString("clearButton", "Clear");
                }

                @Override
                public void execute() {
                    inputView.clear();
                }
            });
        }
        // An input that allows neither source and holds no image gets an empty list, so the click
        // then does nothing.
        return new ChooseExecutor(context, executors);
    }

    /**
     * A photo taken or chosen from the library (EmailPhotoButton).
     */
    private Executor createPhotoSourceExecutor(Context context, Control control) {
        List<TitledExecutor> executors = new ArrayList<>();
        // Unlike the photo input, both sources are always added, so this executor always shows the
        // chooser.
        executors.add(new TakePhotoListener(context, control));
        executors.add(new ChooseFromLibraryListener(context, control.getControlId()));
        return new ChooseExecutor(context, executors);
    }

    /**
     * Runs the only executor, or lets the user choose one of them by title.
     */
    private static class ChooseExecutor implements Executor {
        private final Context context;
        private final List<TitledExecutor> executors;

        ChooseExecutor(Context context, List<TitledExecutor> executors) {
            this.context = context;
            this.executors = executors;
        }

        @Override
        public void execute() {
            // An empty list returns without showing anything.
            if (executors.isEmpty()) {
                return;
            }
            // A single option runs directly; for example, a photo input that allows only taking
            // photos runs TakePhotoListener without a dialog.
            if (executors.size() == 1) {
                executors.get(0).execute();
                return;
            }
            // Titles are read in list order, so the index the dialog reports maps straight back to
            // the same executor.
            String[] titles = new String[executors.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = executors.get(i).getTitle();
            }
            new AlertDialog.Builder(context)
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executors.get(which).execute();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only dismisses the dialog; no executor runs.
                            dialog.cancel();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }

    /**
     * Picks an image of the gallery; the input gets it as "chooseLibraryOption".
     */
    private static class ChooseFromLibraryListener implements TitledExecutor {
        private final Context context;
        private final String controlId;

        ChooseFromLibraryListener(Context context, String controlId) {
            this.context = context;
            this.controlId = controlId;
        }

        @Override
        public String getTitle() {
            return Utils.getLocalString("chooseLibraryOption", "Choose from Library");
        }

        @Override
        public void execute() {
            // ACTION_PICK on the external images collection opens a gallery picker.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            SBundle sBundle = new SBundle(controlId);
            // The marker activityResultType=chooseLibraryOption is stored with the control id, so
            // the result handler can tell this pick apart from the input's other requests.
            sBundle.getBundle().putString("activityResultType", "chooseLibraryOption");
            // The context must be an Activity, since it is cast for startActivityForResult.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The document input for any kind of document: choose a document, or clear the chosen one.
     */
    private static class AnyDocumentInputClickListener extends DocumentInputClickListener {

        AnyDocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
            super(context, input, inputView);
        }

        @Override
        protected String getChooseDialogTitle() {
            // This title is a fixed English string, while the action labels below are localised.
            return "Select where to load document from";
        }

        @Override
        protected String[] getDocumentActions() {
            return new String[]{Utils.getLocalString("selectButton", "Select"),
                    Utils.getLocalString("clearButton", "Clear")};
        }

        @Override
        void processDocumentAction(int which) {
            // Index 0 is Select; any other index, in practice 1, clears the chosen document.
            if (which == 0) {
                chooseDocument();
            } else {
                inputView.clear();
            }
        }
    }

    /**
     * The click of a control that has no job on a click.
     */
    private static class NoActionExecutor implements Executor {
        private final String controlId;

        NoActionExecutor(String controlId) {
            this.controlId = controlId;
        }

        @Override
        public void execute() {
            // Logged at debug level only; the click otherwise has no effect.
            Log.d(TAG, "Click without action: " + controlId);
        }
    }
}
